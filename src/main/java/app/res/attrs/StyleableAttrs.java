/*
 * Groups integer attribute identifiers into named arrays, next to twelve index constants whose
 * values run from 0 to 11.
 */
package app.res.attrs;


public abstract class StyleableAttrs
{
    /**
     * The INDEX constants are declared out of order but together cover each value from 0 to 11
     * exactly once. That range matches the positions of the longest arrays below, which have 12
     * entries each.
     */
    public static final int INDEX_SEVEN = 7;
    public static final int INDEX_EIGHT = 8;
    public static final int INDEX_SIX = 6;
    public static final int INDEX_THREE = 3;
    public static final int INDEX_NINE = 9;
    public static final int INDEX_TWO = 2;
    public static final int INDEX_ELEVEN = 11;
    public static final int INDEX_FIVE = 5;
    public static final int INDEX_TEN = 10;
    public static final int INDEX_ZERO = 0;
    public static final int INDEX_FOUR = 4;
    public static final int INDEX_ONE = 1;
    /**
     * Every array in this class lists its identifiers in ascending numeric order; this one has 5
     * entries. A new value placed at its sorted position keeps that order intact.
     */
    public static final int[] themeAttrIds = {
        16843173, 16843551, 16844359, 2130968671, 2130969397
    };
    public static final int[] pairAttrIds = {
        2130969396, 2130970012
    };
    public static final int[] dialogAttrIds = {
        16842931, 2130969408, 2130969409, 2130969411, 2130969460, 2130969471, 2130969472
    };
    public static final int[] frameAttrIds = {
        2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262
    };
    public static final int[] sizeAttrIds = {
        16844082, 16844083, 16844095, 16844143, 16844144, 2130969254, 2130969263,
        2130969264, 2130969265, 2130970225
    };
    public static final int[] imageAttrIds = {
        16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265,
        16843275, 16844048, 16844049, 16844050, 16844051
    };
    /**
     * Its first value, 16843173, also opens themeAttrIds, so values are not unique across arrays.
     */
    public static final int[] frameworkAttrIds = {
        16843173, 16844052
    };
    public static final int[] marginAttrIds = {
        16842948, 16842987, 16842993, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218,
        2130969407, 2130969896, 2130969980, 2130969991
    };
    public static final int[] paddingAttrIds = {
        2130970226, 2130970227, 2130970228, 2130970229, 2130970230, 2130970231, 2130970232, 2130970233,
        2130970234, 2130970235, 2130970236, 2130970237
    };
}
