/*
 * Holds one fixed integer constant that other code can reference by name.
 */
package ui.widget;

public abstract class BoolRes {
    public static final int resIdK = 2131099782;
}
