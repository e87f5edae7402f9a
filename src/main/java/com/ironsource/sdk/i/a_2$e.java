/*
 * Lookup table from a back-button state ordinal to the case number used by a_2's switch. Each slot
 * is filled in its own try block, so a NoSuchFieldError leaves only that slot at 0, which falls to
 * the switch's default.
 */
package com.ironsource.sdk.i;

import com.ironsource.sdk.g.d_2;

// Maps the back button states to their switch cases
public abstract class a_2$e {

    public static final int[] z = new int[d_2.a_2.a().length];
    static {
        try {
            z[0] = 1;
        }
        catch (NoSuchFieldError ignored){}
        try {
            int ordinal = d_2.a_2.a;
            z[1] = 2;
        }
        catch (NoSuchFieldError ignored){}
        try {
            int ordinal = d_2.a_2.a;
            z[2] = 3;
        }
        catch (NoSuchFieldError ignored){}
    }

}
