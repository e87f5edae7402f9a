/*
 * Checks the two home-screen widgets against a PlayerService created without any screen: both show
 * the current song's title, and the large widget's next button starts PlayerService with an intent
 * that, delivered by hand, advances the queue.
 */
package com.norrirex.android.soundseeder.player.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.norrirex.android.soundseeder.R;
import com.norrirex.android.soundseeder.player.PlayerService;
import com.norrirex.android.soundseeder.player.model.Song;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.media.PlaybackQueue;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * A field initializer, so the new test instance JUnit makes for each test gets its own created
     * service, destroyed in stop().
     */
    private final ServiceController<PlayerService> controller = Robolectric.buildService(PlayerService.class).create();

    @After
    public void stop() {
        controller.destroy();
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void widgetsShowTheSongAndTheirNextButtonAdvancesTheQueue() {
        PlayerService service = controller.get();
        Application app = RuntimeEnvironment.getApplication();
        PlaybackQueue queue = PlaybackQueue.getInstance(service);
        // Two songs with file paths; only their titles are checked.
        queue.addSongs(Arrays.asList(new Song(null, 0L, "First", "Artist", "Album", 1000L, "/nowhere/first.wav"),
                new Song(null, 0L, "Second", "Artist", "Album", 1000L, "/nowhere/second.wav")));
        // Makes First the current song before any widget is placed.
        service.skipToIndex(0);

        // Placing a widget asks the running service for the now-playing state.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int large = widgets.createWidget(AppWidgetLarge.class, R.layout.app_widget_large_streaming);
        int small = widgets.createWidget(AppWidgetSmall.class, R.layout.app_widget_small);
        // Idling lets the update the widgets asked for reach their views.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("First", text(widgets.getViewFor(large), R.id.appwidget_large_text_artist));
        assertEquals("First", text(widgets.getViewFor(small), R.id.app_widget_small_line_one));

        widgets.getViewFor(large).findViewById(R.id.appwidget_large_button_next).performClick();
        // Robolectric records a started service without running it, so the intent's target is
        // checked and then handed to onStartCommand directly.
        Intent next = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, PlayerService.class), next.getComponent());
        service.onStartCommand(next, 0, 1);
        assertEquals("Second", queue.getCurrentSong().title);
    }
}
