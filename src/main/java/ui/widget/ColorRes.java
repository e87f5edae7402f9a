/*
 * Holds six integer constants with consecutive values; StyleableRes.styleAttrsQ lists the same six
 * values in ascending order.
 */
package ui.widget;

public abstract class ColorRes {
    public static final int attrC = 2130969107;
    public static final int attrF = 2130969109;
    public static final int attrH = 2130969111;
    public static final int attrR = 2130969110;
    public static final int attrK = 2130969108;
    public static final int attrZ = 2130969106;
}
