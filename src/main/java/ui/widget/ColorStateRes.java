/*
 * Groups three integer constants in an abstract class, so the class itself is never instantiated
 * directly.
 */
package ui.widget;

/** @noinspection unused*/
public abstract class ColorStateRes {
    public static final int colorResC = 2131231046;
    public static final int colorResK = 2131231062;
    public static final int colorResZ = 2131231044;
}
