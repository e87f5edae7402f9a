/*
 * Holds two integer resource identifiers, one for a primary icon and one for a secondary icon.
 */
package app.res.attrs;


public abstract class ResourceIds
{
    public static final int primaryIconId = 2131230995;
    public static final int secondaryIconId = 2131230849;
}
