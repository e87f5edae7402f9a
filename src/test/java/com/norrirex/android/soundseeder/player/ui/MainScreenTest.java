/*
 * Follows the launch path from the launcher to the main screen. installHost provides the
 * PlayerService and renderer binders before each test, and startMain starts the splash screen,
 * checks that it finishes and hands off to PlayerMainActivity, then starts the main screen with
 * that same intent. The tests check the navigation list and that the intro opens on the first
 * start and not after it is completed. Each test ends its activities before the service is
 * destroyed.
 */
package com.norrirex.android.soundseeder.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.norrirex.android.soundseeder.player.R;

import com.norrirex.android.soundseeder.AppRunner;

import com.norrirex.android.soundseeder.player.PlayerService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ServiceController;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private ServiceController<PlayerService> host;

    @After
    public void removeHost() {
        AppRunner.endActivities();
        host.destroy();
    }

    @Before
    public void installHost() {
        host = AppRunner.installHost();
    }

    private static PlayerMainActivity startMain() {
        Activity splash = AppRunner.start(Robolectric.buildActivity(SplashActivity.class)).get();
        Intent main = shadowOf(splash).getNextStartedActivity();
        // The splash screen's next intent must name the main screen.
        assertEquals(PlayerMainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        return AppRunner.start(Robolectric.buildActivity(PlayerMainActivity.class, main)).get();
    }

    @Test
    public void launcherReachesMainScreenWithNavigation() {
        PlayerMainActivity activity = startMain();
        RecyclerView list = activity.findViewById(R.id.navigation_list);
        // Lays the list out at 480×800 so the RecyclerView binds its visible rows; without a
        // layout, getChildAt(0) would have no row to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Six navigation entries, the first row titled with the library label.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.nav_library),
                ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.section_title)).getText().toString());
    }

    @Test
    public void introShowsOnFirstStartOnlyUntilCompleted() {
        PlayerMainActivity first = startMain();
        // The intro is started for a result, so its completion comes back to the main screen.
        ShadowActivity.IntentForResult intro = shadowOf(first).getNextStartedActivityForResult();
        assertEquals(SoundSeederIntroActivity.class.getName(), intro.intent.getComponent().getClassName());
        assertEquals(110, intro.requestCode);

        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        ActivityController<SoundSeederIntroActivity> introController =
                AppRunner.start(Robolectric.buildActivity(SoundSeederIntroActivity.class, intro.intent));
        SoundSeederIntroActivity introActivity = introController.get();
        // Presses the Next or Done button once per slide at most, stopping early once the intro
        // finishes.
        for (int i = 0; i < introActivity.getSlideCount() && !introActivity.isFinishing(); i++) {
            findButton(introActivity, "Next", "Done").performClick();
        }
        assertTrue(introActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(introActivity).getResultCode());
        // Delivers RESULT_OK to the main screen as the host would; showIntro defaults to true, so
        // reading false proves it was written.
        shadowOf(first).receiveResult(intro.intent, Activity.RESULT_OK, null);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(first).getBoolean("showIntro", true));

        // Drains the intents recorded by the first start, so the null check after the second start
        // sees only what that start opens.
        while (shadowOf(first).getNextStartedActivity() != null) {
            // forget what the first start opened
        }
        PlayerMainActivity second = startMain();
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    /**
     * findViewsWithText matches case-insensitively by substring and adds to found, so the views
     * for each label are gathered in label order; the first is returned, and get(0) throws if
     * nothing matched.
     */
    private static View findButton(Activity activity, String... labels) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        for (String label : labels) {
            activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        }
        return found.get(0);
    }
}
