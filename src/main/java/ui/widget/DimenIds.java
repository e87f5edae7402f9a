/*
 * Holds one integer constant, kept apart from the DimenRes set.
 */
package ui.widget;

public abstract class DimenIds {
    public static final int resIdB = 2131034115;
}
