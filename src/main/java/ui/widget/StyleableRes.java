/*
 * Holds integer arrays and single int constants as fixed tables. Every array lists its values in
 * strictly ascending order, and any value added to an array must keep that order. Several arrays
 * share values; for example, styleAttrsQ matches the six ColorRes constants. The styleValue
 * constants are small ints from 0 to 11, and many of them repeat the same value.
 */
package ui.widget;

public abstract class StyleableRes {
    /**
     * Has 29 values. Its first two values also open styleAttrsR, and its run from 2130968992 to
     * 2130968997 reappears in styleAttrsT0.
     */
    public static final int[] styleAttrsZ = new int[]{2130968731, 2130968738, 2130968739, 2130968992, 2130968993,
            2130968994, 2130968995, 2130968996, 2130968997, 2130969044, 2130969074, 2130969075, 2130969135,
            2130969291, 2130969299, 2130969307, 2130969308, 2130969324, 2130969345, 2130969372, 2130969511,
            2130969726, 2130969813, 2130969835, 2130969836, 2130970024, 2130970028, 2130970173, 2130970187};
    /**
     * One-element array whose value also opens styleAttrsZUpper and styleAttrsH0 and is third in
     * styleAttrsB.
     */
    public static final int[] styleAttrsC = new int[]{16842931};
    /**
     * One element; the same value appears in styleAttrsB and styleAttrsX.
     */
    public static final int[] styleAttrsK = new int[]{16843071};
    /**
     * Zero-length array: a loop over it does nothing, and any index into it throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] styleAttrsF = new int[0];
    /**
     * Has six values; all but 2130968904 also appear in styleAttrsZ.
     */
    public static final int[] styleAttrsR = new int[]{2130968731, 2130968738, 2130968904, 2130969291, 2130970028,
            2130970187};
    public static final int[] styleAttrsH = new int[]{2130969165, 2130969351};
    public static final int[] styleAttrsLowerN = new int[]{16842994, 2130968809, 2130968812, 2130969499, 2130969500,
            2130969721, 2130969953, 2130969971};
    /**
     * Has four values; the last two, 2130970170 and 2130970171, are consecutive.
     */
    public static final int[] styleAttrsM = new int[]{16843033, 2130969990, 2130970170, 2130970171};
    /**
     * Has four values; the last three run consecutively from 2130970163 to 2130970165.
     */
    public static final int[] styleAttrsLowerT = new int[]{16843074, 2130970163, 2130970164, 2130970165};
    /**
     * Has seven values; its first, 16842804, also opens styleAttrsU and styleAttrsP0.
     */
    public static final int[] styleAttrsT = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666,
            16843667};
    /**
     * Has 22 values and contains all four values that close styleAttrsS0.
     */
    public static final int[] styleAttrsU = new int[]{16842804, 2130968723, 2130968724, 2130968725, 2130968726,
            2130968727, 2130969090, 2130969091, 2130969092, 2130969093, 2130969095, 2130969096, 2130969097,
            2130969098, 2130969139, 2130969219, 2130969255, 2130969264, 2130969402, 2130969492, 2130970079,
            2130970134};
    /**
     * Has 127 values, the longest table here.
     */
    public static final int[] styleAttrsN = new int[]{16842839, 16842926, 2130968578, 2130968579, 2130968580,
            2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588,
            2130968589, 2130968590, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597,
            2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605,
            2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968615, 2130968663, 2130968664,
            2130968665, 2130968666, 2130968721, 2130968781, 2130968801, 2130968802, 2130968803, 2130968804,
            2130968805, 2130968814, 2130968815, 2130968846, 2130968857, 2130968917, 2130968919, 2130968922,
            2130968924, 2130968925, 2130968926, 2130968927, 2130968952, 2130968954, 2130968976, 2130969007,
            2130969064, 2130969069, 2130969070, 2130969077, 2130969082, 2130969103, 2130969104, 2130969131,
            2130969132, 2130969134, 2130969307, 2130969339, 2130969495, 2130969496, 2130969497, 2130969498,
            2130969501, 2130969502, 2130969504, 2130969505, 2130969506, 2130969507, 2130969508, 2130969509,
            2130969510, 2130969786, 2130969787, 2130969788, 2130969812, 2130969814, 2130969877, 2130969879,
            2130969880, 2130969881, 2130969919, 2130969924, 2130969926, 2130969927, 2130969982, 2130969983,
            2130970042, 2130970102, 2130970104, 2130970105, 2130970106, 2130970108, 2130970109, 2130970110,
            2130970111, 2130970122, 2130970123, 2130970191, 2130970192, 2130970194, 2130970195, 2130970248,
            2130970263, 2130970264, 2130970265, 2130970266, 2130970267, 2130970268, 2130970269, 2130970270,
            2130970271, 2130970272};
    /**
     * Its one value is 2130968670; styleAttrsL holds the next integer, 2130968671.
     */
    public static final int[] styleAttrsLowerB = new int[]{2130968670};
    public static final int[] styleAttrsL = new int[]{16843173, 16843551, 16844359, 2130968671, 2130969397};
    /**
     * From here on, the styleValue constants are single ints between 0 and 11. Six of them hold 2,
     * so code must pick them by name, not by value.
     */
    public static final int styleValueA = 1;
    public static final int styleValueD = 3;
    public static final int styleValueE = 7;
    public static final int styleValueG = 2;
    /**
     * The largest of these ints.
     */
    public static final int styleValueI = 11;
    public static final int styleValueJ = 2;
    public static final int styleValueK = 6;
    public static final int styleValueM = 0;
    public static final int styleValueO = 0;
    public static final int styleValueP = 5;
    public static final int styleValueQ = 2;
    public static final int styleValueS = 3;
    public static final int styleValueU = 5;
    public static final int styleValueV = 5;
    public static final int styleValueY = 7;
    public static final int[] styleAttrsJ = new int[]{16843015, 2130968806, 2130968816, 2130968817};
    public static final int styleValueLowerA = 0;
    /**
     * Has eight values; 2130969094 fills the one gap in the styleAttrsU run from 2130969090 to
     * 2130969098.
     */
    public static final int[] styleAttrsW = new int[]{2130968690, 2130968691, 2130968759, 2130968916, 2130969094,
            2130969272, 2130969981, 2130970145};
    public static final int styleValueLowerA0 = 1;
    /**
     * Has the same six values as ColorRes in ascending order, so ColorRes.attrZ is at index 0,
     * attrK at index 2 and attrH at index 5.
     */
    public static final int[] styleAttrsQ = new int[]{2130969106, 2130969107, 2130969108, 2130969109, 2130969110,
            2130969111};
    public static final int styleValueLowerB0 = 2;
    /**
     * Has three values; 16842996 and 16842997 appear as a pair in seven arrays, from here through
     * styleAttrsH0.
     */
    public static final int[] styleAttrsLowerL = new int[]{16842948, 16842996, 16842997};
    public static final int styleValueLowerC = 2;
    /**
     * Has eight values; it shares 16843137 with styleAttrsB and styleAttrsH0.
     */
    public static final int[] styleAttrsZUpper = new int[]{16842931, 16842996, 16842997, 16842999, 16843001,
            16843039, 16843040, 16843137};
    public static final int styleValueLowerD = 1;
    public static final int[] styleAttrsB = new int[]{16842904, 16842927, 16842931, 16842996, 16842997, 16843071,
            16843072, 16843137};
    public static final int styleValueLowerD0 = 1;
    public static final int styleValueLowerE = 0;
    public static final int[] styleAttrsX = new int[]{16842927, 16842948, 16842964, 16842966, 16842967, 16842968,
            16842969, 16842981, 16842996, 16842997, 16843071, 16843072};
    public static final int styleValueLowerE0 = 2;
    /**
     * Has three values, all of which also appear in styleAttrsX.
     */
    public static final int[] styleAttrsLowerH = new int[]{16842964, 16842996, 16842997};
    public static final int styleValueLowerF0 = 3;
    /**
     * Has six values; it shares 16842948 with styleAttrsLowerL, styleAttrsX and styleAttrsG0.
     */
    public static final int[] styleAttrsC0 = new int[]{16842948, 16842964, 16842996, 16842997, 16843000, 16843002};
    public static final int styleValueLowerF = 6;
    public static final int[] styleAttrsG0 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130969075,
            2130969080, 2130969583, 2130969948};
    public static final int styleValueLowerG = 3;
    public static final int[] styleAttrsH0 = new int[]{16842931, 16842996, 16842997, 16843137};
    public static final int styleValueLowerI = 1;
    public static final int[] styleAttrsI0 = new int[]{16843436, 16843437};
    public static final int styleValueLowerO = 4;
    /**
     * Five of its six values also appear in styleAttrsK0; 16843232 does not.
     */
    public static final int[] styleAttrsJ0 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static final int styleValueLowerP = 10;
    /**
     * Has 23 values; its 2130968591, 2130968611 and 2130968613 fill gaps in the styleAttrsN run.
     */
    public static final int[] styleAttrsK0 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230,
            16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611,
            2130968613, 2130968672, 2130968991, 2130969331, 2130969332, 2130969763, 2130969946, 2130970197};
    public static final int styleValueLowerR = 4;
    /**
     * Has nine values; its first, 16842926, is also the second entry of styleAttrsN.
     */
    public static final int[] styleAttrsL0 = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056,
            16843057, 2130969833, 2130970018};
    public static final int styleValueLowerS = 9;
    /**
     * Has three values; 16843126 also appears in styleAttrsQ0.
     */
    public static final int[] styleAttrsM0 = new int[]{16843126, 16843465, 2130969774};
    public static final int styleValueLowerV = 7;
    public static final int[] styleAttrsN0 = new int[]{2130970003};
    public static final int styleValueLowerW = 6;
    public static final int[] styleAttrsO0 = new int[]{2130969776, 2130969783};
    public static final int styleValueLowerX = 4;
    public static final int styleValueLowerY = 8;
    /**
     * Has 29 values, the same length as styleAttrsZ.
     */
    public static final int[] styleAttrsP0 = new int[]{16842804, 16842970, 16843039, 16843087, 16843088, 16843296,
            16843364, 2130968676, 2130968677, 2130968722, 2130968730, 2130968740, 2130968897, 2130968981,
            2130969054, 2130969274, 2130969290, 2130969298, 2130969334, 2130969404, 2130969874, 2130969875,
            2130969916, 2130969917, 2130969918, 2130970023, 2130970032, 2130970241, 2130970254};
    /**
     * Has six values; its last, 2130969813, also appears in styleAttrsZ and styleAttrsT0.
     */
    public static final int[] styleAttrsQ0 = new int[]{16842930, 16843126, 16843131, 16843362, 16843505, 2130969813};
    /**
     * Has 14 values; its 16843074 is the first value of styleAttrsLowerT.
     */
    public static final int[] styleAttrsR0 = new int[]{16843044, 16843045, 16843074, 2130969952, 2130969984,
            2130970038, 2130970039, 2130970043, 2130970157, 2130970158, 2130970159, 2130970204, 2130970214,
            2130970215};
    /**
     * Has 16 values; the first six run from 16842901 to 16842907 but skip 16842905.
     */
    public static final int[] styleAttrsS0 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907,
            16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969255, 2130969264, 2130970079,
            2130970134};
    /**
     * Has 30 values, the longest array after styleAttrsN.
     */
    public static final int[] styleAttrsT0 = new int[]{16842927, 16843072, 2130968807, 2130968905, 2130968906,
            2130968992, 2130968993, 2130968994, 2130968995, 2130968996, 2130968997, 2130969511, 2130969513,
            2130969569, 2130969585, 2130969723, 2130969724, 2130969813, 2130970024, 2130970026, 2130970027,
            2130970173, 2130970177, 2130970178, 2130970179, 2130970180, 2130970181, 2130970182, 2130970184,
            2130970185};
    /**
     * Has five values; 16842970 is also the second entry of styleAttrsP0.
     */
    public static final int[] styleAttrsU0 = new int[]{16842752, 16842970, 2130969778, 2130969781, 2130970144};
    /**
     * Has three values; 2130968740 also appears in styleAttrsP0.
     */
    public static final int[] styleAttrsV0 = new int[]{16842964, 2130968740, 2130968741};
    /**
     * Has three values; 16842994 and 16842995 are consecutive, and 16842994 also opens
     * styleAttrsLowerN.
     */
    public static final int[] styleAttrsW0 = new int[]{16842960, 16842994, 16842995};
}
