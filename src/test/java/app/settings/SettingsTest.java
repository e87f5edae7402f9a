/*
 * Sets the device name and theme through the settings screen's preferences, the way their dialogs
 * hand on a choice. It then checks their summaries and the stored value, and that a newly created
 * PlayerService and a rerun of the application's onCreate both pick the values up.
 */
package app.settings;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import com.norrirex.android.soundseeder.AppRunner;
import com.norrirex.android.soundseeder.player.PlayerService;
import com.norrirex.android.soundseeder.player.SoundSeederPlayerApp;
import com.norrirex.android.soundseeder.player.ui.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void end() {
        // Ends the activities AppRunner started, so none carry over into the next test.
        AppRunner.endActivities();
    }

    @Test
    public void deviceNameAndThemeAreStoredAndReadBack() {
        SettingsActivity activity = AppRunner.start(Robolectric.buildActivity(SettingsActivity.class)).get();
        // Running the main looper lets the fragment transaction that adds SettingsFragment
        // complete before getFragments().get(0) reads it.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().getFragments().get(0);

        // as the preferences' dialogs hand on a choice
        EditTextPreference name = settings.findPreference("DevName");
        // The value is stored only if the change listener accepts it. If it refuses, setText is
        // skipped and the summary assertion fails.
        if (name.callChangeListener("Kitchen")) {
            name.setText("Kitchen");
        }
        ListPreference theme = settings.findPreference("theme");
        // The stored value "1" shows as "Dark" and maps to MODE_NIGHT_YES at the app's start.
        if (theme.callChangeListener("1")) {
            theme.setValue("1");
        }
        assertEquals("Kitchen", name.getSummary().toString());
        assertEquals("Dark", theme.getSummary().toString());
        // Stored as a string in the default shared preferences.
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(activity).getString("theme", null));

        // the player announces the stored name, the app applies the stored theme on its next start
        ServiceController<PlayerService> player = Robolectric.buildService(PlayerService.class).create();
        // The service reads the stored name when it is created.
        assertEquals("Kitchen", player.get().getDeviceName());
        player.destroy();
        // Resetting to MODE_NIGHT_NO first means the YES checked below can only come from onCreate
        // reading the stored theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        ((SoundSeederPlayerApp) RuntimeEnvironment.getApplication()).onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }
}
