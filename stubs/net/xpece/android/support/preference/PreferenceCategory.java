package net.xpece.android.support.preference;

import android.content.Context;
import android.util.AttributeSet;

/*
 * Stand-in for xpece support-preference's PreferenceCategory (not served): androidx.preference's own.
 */
public class PreferenceCategory extends androidx.preference.PreferenceCategory {

    public PreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
