package net.xpece.android.support.preference;

import android.content.Context;
import android.util.AttributeSet;

/*
 * Stand-in for xpece support-preference's CheckBoxPreference (not served): androidx.preference's own.
 */
public class CheckBoxPreference extends androidx.preference.CheckBoxPreference {

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
