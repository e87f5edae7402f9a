package net.xpece.android.support.preference;

import android.content.Context;
import android.util.AttributeSet;

/*
 * Stand-in for xpece support-preference's ListPreference (not served): androidx.preference's own.
 */
public class ListPreference extends androidx.preference.ListPreference {

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
