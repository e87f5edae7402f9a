/*
 * Holds thirteen integer constants whose values fill 2131165379 to 2131165392, except 2131165389.
 * The names follow no numeric order: dimenResZ holds the lowest value and dimenResLowerB the
 * highest.
 */
package ui.widget;

public abstract class DimenRes {
    public static final int dimenResC = 2131165380;
    public static final int dimenResF = 2131165382;
    public static final int dimenResH = 2131165384;
    public static final int dimenResN = 2131165391;
    public static final int dimenResR = 2131165383;
    public static final int dimenResT = 2131165388;
    public static final int dimenResLowerB = 2131165392;
    public static final int dimenResK = 2131165381;
    public static final int dimenResM = 2131165386;
    public static final int dimenResLowerN = 2131165385;
    public static final int dimenResLowerT = 2131165387;
    public static final int dimenResU = 2131165390;
    public static final int dimenResZ = 2131165379;
}
