/*
 * Drives the now-playing panel of the main screen against a real host player that plays three
 * silent 4-second WAV songs. Setup installs a raw-audio decoder that sleeps 100 ms per buffer,
 * opens the splash and main screens, queues Beta, Gamma and Alpha, waits for playback to advance
 * and expands the panel. The tests then use the seek arc and the position callback, the volume
 * list, and the queue's jump, sort, save, swipe-undo and lifecycle, reading results from
 * PlayerServiceProxy and the shared PlaybackQueue. waitFor pumps the main looper between polls,
 * and teardown clears the proxy and the sticky events held in static state.
 */
package com.norrirex.android.soundseeder.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrirex.android.soundseeder.AppRunner;
import com.norrirex.android.soundseeder.player.PlayerService;
import com.norrirex.android.soundseeder.player.PlayerServiceProxy;
import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.adapter.SongQueueAdapter;
import com.norrirex.android.soundseeder.player.model.Song;
import com.triggertrap.seekarc.SeekArc;

import app.adapter.SpeakerAdapter;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import app.media.PlaybackQueue;

/**
 * From the app's start: the now-playing panel and the play queue in it, with a queue of
 * three WAV songs that the device decodes in real time (as in PlayerServiceTest).
 */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {
    /**
     * At 8000 Hz 16-bit mono this is 16000 bytes a second, so a 1600-byte decoder buffer holds 100
     * ms.
     */
    private static final int RATE = 8000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServiceController<PlayerService> service;
    private ActivityController<PlayerMainActivity> main;
    private PlayerMainActivity activity;
    /**
     * The songs in the order queued; tests compare queue results against these same objects.
     */
    private final List<Song> songs = new ArrayList<>();

    @Before
    public void startWithThreeSongs() throws Exception {
        // Sleeping 100 ms per 1600-byte buffer, which is 100 ms of audio, keeps decoding at the
        // pace of playback.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, new ShadowMediaCodec.CodecConfig(1600, 1600, (in, out) -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
            out.put(in);
        }));
        service = AppRunner.installHost();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        // Built from the splash screen's started intent, so the main screen opens as at app start.
        main = Robolectric.buildActivity(PlayerMainActivity.class, next).setup();
        activity = main.get();
        for (String title : new String[]{"Beta", "Gamma", "Alpha"}) {
            songs.add(song(title));
        }
        // The queue gets a separate list holding the same Song objects, so a title changed on an
        // element of songs shows in the queue.
        PlayerServiceProxy.playQueue(new ArrayList<>(songs));
        // Waits until playback has moved, so the panel opened next shows a playing song.
        waitFor(() -> PlayerServiceProxy.getPlayedMillis() > 0);
        activity.findViewById(R.id.footer_expand).performClick();
        idle();
    }

    @After
    public void stop() {
        // The queue test destroys the screen itself, so teardown destroys it only if it is still
        // alive.
        if (!activity.isDestroyed()) {
            main.pause().stop().destroy();
        }
        service.destroy();
        PlayerServiceProxy.service = null;
        EventBus.getDefault().removeAllStickyEvents();
    }

    private Song song(String title) throws Exception {
        // RATE * 2 * 4 = 64000 bytes of zeros: four seconds of silence, shown as 0:04.
        return AppRunner.song(folder.newFile(title + ".wav"), title, "Album " + title, RATE, new byte[RATE * 2 * 4]);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds of 10 ms, about 3 s, idling the main looper each round.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private List<String> queueTitles() {
        List<String> titles = new ArrayList<>();
        // Titles in the queue's current order, read from the shared PlaybackQueue rather than from
        // the list's views.
        for (Object song : PlaybackQueue.getInstance(null).getSongs()) {
            titles.add(((Song) song).title);
        }
        return titles;
    }

    @Test
    public void panelShowsTheSongAndTheArcSeeks() throws Exception {
        assertEquals("Beta", text(activity.getWindow().getDecorView(), R.id.footer_line_one));
        assertEquals("0:04", text(activity.getWindow().getDecorView(), R.id.textviewSongDuration));

        // A touch at the bottom of the arc is half of the song: 2 s.
        SeekArc arc = activity.findViewById(R.id.progressBarSong);
        // A tap is a down and an up at the same time, at the arc's horizontal middle and one pixel
        // above its bottom edge.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            arc.dispatchTouchEvent(MotionEvent.obtain(now, now, action, arc.getWidth() / 2f, arc.getHeight() - 1, 0));
        }
        // The bottom of the arc maps to half of the 4 s song, so playback jumps to at least 2000
        // ms.
        waitFor(() -> PlayerServiceProxy.getPlayedMillis() >= 2000);

        // The device's periodic position callback drives the elapsed time.
        PlayerServiceProxy.togglePlay();
        // The song was playing, so this toggle pauses it and the played time holds still while it
        // is compared.
        PlayerService player = service.get();
        // Calls the periodic position callback by hand with the playback thread's track, as the
        // device would, to refresh the panel.
        player.positionListener.onPeriodicNotification(player.playbackThread.track);
        idle();
        long played = PlayerServiceProxy.getPlayedMillis();
        // Seconds are played / 1000 with minutes 0, since the song is under a minute; e.g. 2300 ms
        // shows second 2.
        assertEquals(activity.getString(R.string.ms_timesong, 0, (int) (played / 1000)), text(activity.getWindow().getDecorView(), R.id.textviewSongTimeTick));
        // Arc progress is per mille of the 4000 ms song: 2300 ms gives 2300 * 1000 / 4000 = 575.
        assertEquals(played * 1000 / 4000, arc.getProgress());
    }

    @Test
    public void volumeButtonListsTheLocalOutputWhoseBarSetsTheVolume() throws Exception {
        // The volume button fills the speaker_volume list, whose first row is the local output.
        activity.findViewById(R.id.volume_fab).performClick();
        RecyclerView list = activity.findViewById(R.id.speaker_volume);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 800);
        SpeakerAdapter.SpeakerViewHolder row = (SpeakerAdapter.SpeakerViewHolder) list.findViewHolderForAdapterPosition(0);
        // The listener is called directly with level 3 and fromUser true; the wait then reads the
        // music stream volume from AudioManager.
        row.seekBar.progressListener.onProgressChanged(row.seekBar, 3, true);
        waitFor(() -> activity.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC) == 3);
    }

    @Test
    public void queueJumpsSortsSavesAndRemoves() throws Exception {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Rows follow queue order Beta, Gamma, Alpha, so Alpha is the third child.
        assertEquals(3, list.getChildCount());
        assertEquals("Alpha", text(list.getChildAt(2), R.id.line_one));

        list.getChildAt(2).performClick();
        // Tapping a row jumps playback to that song; songs.get(2) is Alpha.
        waitFor(() -> PlayerServiceProxy.getCurrentSong() == songs.get(2));

        shadowOf(activity).clickMenuItem(R.id.menu_sort_by_title);
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), queueTitles());
        // Sorting keeps Alpha current and moves it first, so the queue index follows it to 0.
        assertEquals(0, PlayerServiceProxy.getQueueIndex());

        // The playlist is written under the external music folder, so storage is reported mounted
        // first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity).clickMenuItem(R.id.menu_save_queue);
        // The name field is the first child of the dialog's custom view.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText("Mix");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // If a playlist named Mix already exists a second dialog asks to replace it; that dialog
        // is confirmed only when it appeared.
        AlertDialog replace = ShadowAlertDialog.getLatestAlertDialog();
        if (replace != dialog) {
            replace.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        File pls = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "SoundSeeder/Mix.pls");
        String saved = new String(Files.readAllBytes(pls.toPath()));
        // The playlist must list all three songs, each path ending a line with a carriage return.
        assertTrue(saved, saved.contains("NumberOfEntries=3"));
        for (Song song : songs) {
            assertTrue(saved, saved.contains("=" + song.path + "\r"));
        }

        SongQueueAdapter adapter = (SongQueueAdapter) list.getAdapter();
        // Removes Beta, the row at position 1 after sorting; undo on the snackbar must put it back
        // in place.
        adapter.removeWithUndo(list.findViewHolderForAdapterPosition(1));
        assertEquals(Arrays.asList("Alpha", "Gamma"), queueTitles());
        idle();
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), queueTitles());

        // With Gamma playing, removing and restoring Alpha before it keep Gamma current.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        // Position 2 is Gamma, which is songs.get(1).
        waitFor(() -> PlayerServiceProxy.getCurrentSong() == songs.get(1));
        // Laid out again so the view holders match the queue after the jump.
        list.layout(0, 0, 480, 800);
        adapter.removeWithUndo(list.findViewHolderForAdapterPosition(0));
        // Removing Alpha ahead of Gamma moves Gamma from index 2 to 1, and undo brings it back to
        // 2.
        assertEquals(1, PlayerServiceProxy.getQueueIndex());
        idle();
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(2, PlayerServiceProxy.getQueueIndex());

        // A song without a title sorts first.
        songs.get(2).title = null;
        // songs.get(2) is the Alpha object the queue also holds, so its title is null in the queue
        // too.
        shadowOf(activity).clickMenuItem(R.id.menu_sort_by_title);
        assertEquals(Arrays.asList(null, "Beta", "Gamma"), queueTitles());

        // The queue's hint is due 500 ms after the screen resumes; leaving before then is no crash.
        main.pause().resume();
        idle();
        main.pause().stop().destroy();
        // The screen is already destroyed; running the looper one second passes the hint's due
        // time, and the test passes if nothing throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
