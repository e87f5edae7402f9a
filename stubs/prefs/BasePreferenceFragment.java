package prefs;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

/*
 * Stand-in for xpece support-preference's XpPreferenceFragment (not served): hands on to
 * androidx.preference's PreferenceFragmentCompat, whose onCreatePreferences it passes to
 * onCreatePreferences2.
 */
public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        onCreatePreferences2(savedInstanceState, rootKey);
    }

    public abstract void onCreatePreferences2(Bundle savedInstanceState, String rootKey);
}
