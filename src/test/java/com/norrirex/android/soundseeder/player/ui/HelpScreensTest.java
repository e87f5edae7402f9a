/*
 * Opens each help screen, checks the text of its title view, presses OK and checks that the screen
 * finishes; the Spotify screen also saves its checkbox to the default preferences. Activities go
 * through AppRunner.start so that end can close them before later test classes run.
 */
package com.norrirex.android.soundseeder.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.norrirex.android.soundseeder.AppRunner;
import com.norrirex.android.soundseeder.player.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

    @After
    public void end() {
        AppRunner.endActivities();
    }

    /**
     * titleId names the view that holds the title, and title names the string that view must show.
     */
    private void openAndClose(Class<? extends Activity> screen, int titleId, int title) {
        Activity activity = AppRunner.start(Robolectric.buildActivity(screen)).get();
        assertEquals(activity.getString(title), ((TextView) activity.findViewById(titleId)).getText().toString());
        activity.findViewById(R.id.ok_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachHelpScreenOpensAndCloses() {
        openAndClose(AuxHelpActivity.class, R.id.message, R.string.help_unavailable_title);
        openAndClose(DmrHelpActivity.class, R.id.message, R.string.drm_sheet_title);
        openAndClose(SpeakerModeHelpActivity.class, R.id.help_title, R.string.help_speaker_title);
        // Spotify's "don't show again" box turns the Spotify support off when the screen closes.
        Activity spotify = AppRunner.start(Robolectric.buildActivity(SpotifyHelpActivity.class)).get();
        ((CheckBox) spotify.findViewById(R.id.hide_spotify_info)).setChecked(true);
        spotify.findViewById(R.id.ok_button).performClick();
        assertTrue(spotify.isFinishing());
        // The default is true, so this passes only if closing the screen wrote false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(spotify).getBoolean("spotifySupport", true));
    }
}
