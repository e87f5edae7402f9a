/*
 * Holds one fixed integer resource id as a constant.
 */
package app.ui2;

@SuppressWarnings("UnusedDeclaration")
public abstract class DrawableIdHolder
{
	public static final int RES_ID = 2131231768;
}
