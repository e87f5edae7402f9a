/*
 * Checks that in the free state the sleep timer starts nothing and the upgrade dialog appears, and
 * that its upgrade button registers the main screen with SecurityCheck while the dialog stays open
 * and nothing is selected. The test swaps in a SecurityCheck subclass that records the activity it
 * is given; reset() ends the activities, destroys the host and clears both static hooks.
 */
package com.norrirex.android.soundseeder.player.ui;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.norrirex.android.soundseeder.AppRunner;
import com.norrirex.android.soundseeder.player.PlayerService;
import com.norrirex.android.soundseeder.player.PlayerServiceProxy;
import com.norrirex.android.soundseeder.player.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.security.SecurityCheck;
import countdown.SleepTimerController;
import countdown.TimerDialogFragment;

/** The free state's sleep timer refusal leads to the upgrade offer, which buys nothing. */
@RunWith(RobolectricTestRunner.class)
public class PremiumGateTest {
    /**
     * The activity handed to SecurityCheck.register by the test's subclass; null until register is
     * called.
     */
    private Activity billedFor;
    private ServiceController<PlayerService> player;

    @After
    public void reset() {
        AppRunner.endActivities();
        player.destroy();
        PlayerServiceProxy.service = null;
        SecurityCheck.instance = null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sleepTimerRefusesInTheFreeStateAndTheUpgradeStaysUnpaid() {
        // Replaced before anything starts, so a register call from the screens goes through this
        // override, which records the activity and then runs the normal register.
        SecurityCheck.instance = new SecurityCheck() {
            @Override
            public void register(Activity activity) {
                billedFor = activity;
                super.register(activity);
            }
        };
        player = AppRunner.installHost();
        PlayerMainActivity main = AppRunner.start(Robolectric.buildActivity(PlayerMainActivity.class)).get();
        idle();

        // The navigation list is laid out so its rows exist, then each row whose title equals the
        // sleep timer label is clicked.
        RecyclerView list = main.findViewById(R.id.navigation_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.section_title);
            if (title.getText().toString().equals(main.getString(R.string.nav_sleep_timer))) {
                list.getChildAt(i).performClick();
            }
        }
        idle();
        TimerDialogFragment timer = (TimerDialogFragment) main.getSupportFragmentManager().findFragmentByTag("SleepTimerDialog");
        timer.startButton.performClick();
        idle();
        // A null remaining time means the timer was refused and not started.
        assertNull(SleepTimerController.getInstance(main).getRemainingMillis());

        DialogFragment upgrade = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("UpgradeDialog");
        upgrade.getView().findViewById(R.id.upgrade_button).performClick();
        idle();
        // Upgrade must register the main screen, while its dialog stays open and no items end up
        // selected.
        assertSame(main, billedFor);
        assertTrue(upgrade.getDialog().isShowing());
        assertTrue(PlayerServiceProxy.getSelectedItems().isEmpty());
    }
}
