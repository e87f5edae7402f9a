/*
 * Exercises PlayerService through PlayerServiceProxy, its SessionCallback, PlaybackQueue and
 * broadcasts. bind registers a timed decoder, creates and starts the service and maps its binder
 * for bindService. It declares the renderer service unbindable and binds from a plain activity.
 * Each test writes songs with AppRunner.song, drives playback and, where the playback thread must
 * catch up, polls with waitFor. unbind destroys the service and clears the proxy's static service
 * and EventBus sticky events, which later tests would otherwise see.
 */
package com.norrirex.android.soundseeder.player;

import com.norrirex.android.soundseeder.AppRunner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.norrirex.android.soundseeder.player.model.Song;
import com.norrirex.android.soundseeder.player.upnp.dmr.MediaRendererServiceImpl;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaCodec;

import app.media.PlaybackQueue;
import app.media.SessionCallback;
import app.playback.TransportCommand;
import app.security.SecurityCheck;
import player.state.QueueRefreshEvent;
import player.state.SongPosition;

/**
 * Local playback of the queue and media buttons, through PlayerServiceProxy as the
 * screens use it. The device's decoder is a pass-through for 16-bit PCM that takes real time
 * (100 ms per 100 ms of sound), so playback can be paused mid-song.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    /**
     * Sample rate of every test song; at 16-bit mono one second takes 8000 × 2 = 16000 bytes.
     */
    private static final int RATE = 8000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServiceController<PlayerService> controller;
    private PlayerService service;
    private Activity activity;

    @Before
    public void bind() {
        // A 1600-byte buffer at 8000 Hz 16-bit mono holds 800 samples, 100 ms of sound, and each
        // decode call sleeps 100 ms, so playback runs near real time.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, new ShadowMediaCodec.CodecConfig(1600, 1600, (in, out) -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
            out.put(in);
        }));
        // startCommand runs onStartCommand, so the service is started as well as created before
        // anything binds to it.
        controller = Robolectric.buildService(PlayerService.class).create().startCommand(0, 1);
        service = controller.get();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.onBind(null));
        // Binding to the renderer service fails, so these tests run without the DLNA renderer.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MediaRendererServiceImpl.class));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerServiceProxy.bindService(activity, null);
        idle();
        // The proxy's static service must be this very instance, since the tests read state from
        // both.
        assertSame(service, PlayerServiceProxy.service);
    }

    @After
    public void unbind() {
        controller.destroy();
        PlayerServiceProxy.service = null;
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** A song of the given length whose file the extractor reads as 16-bit mono PCM. */
    private Song song(String name, int millis) throws Exception {
        // The tone's byte length follows from the length: 600 ms gives 8000 × 2 × 600 / 1000 =
        // 9600 bytes.
        return AppRunner.song(folder.newFile(name + ".wav"), name, "Album", RATE, AppRunner.tone(RATE, millis));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 300 times with 10 ms sleeps, running main-looper work each round, so about three
     * seconds, then fails with the given message if the condition still does not hold.
     */
    private void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * The state the media session reports to its controllers, checked beside the proxy's own
     * status.
     */
    private int sessionState() {
        return service.getMediaSession().getController().getPlaybackState().getState();
    }

    @Test
    public void playsTheQueueLocally() throws Exception {
        Song first = song("first", 600);
        Song second = song("second", 300);
        PlayerServiceProxy.playQueue(Arrays.asList(first, second));
        waitFor("position advances", () -> PlayerServiceProxy.getPlayedMillis() > 0);
        assertEquals(TransportCommand.Play, PlayerServiceProxy.getPlayerStatus());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
        assertSame(first, PlayerServiceProxy.getCurrentSong());
        // While playing, the service runs in the foreground with a media-style notification.
        assertEquals(263, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("android.app.Notification$MediaStyle",
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEMPLATE));

        PlayerServiceProxy.togglePlay();
        assertEquals(TransportCommand.Pause, PlayerServiceProxy.getPlayerStatus());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState());
        // A buffer already in the decoder may still be written after pausing, so the position is
        // read after two buffers' time and must then stay put for 300 ms.
        Thread.sleep(200); // the buffer being decoded may still be written
        long paused = PlayerServiceProxy.getPlayedMillis();
        Thread.sleep(300);
        assertEquals(paused, PlayerServiceProxy.getPlayedMillis());
        // The media session's pause and play keep a state that is already so.
        SessionCallback session = new SessionCallback(service);
        session.onPause();
        assertEquals(TransportCommand.Pause, PlayerServiceProxy.getPlayerStatus());
        PlayerServiceProxy.togglePlay();
        // togglePlay has already resumed, so onPlay must leave Play as it is, just as onPause
        // above left Pause.
        session.onPlay();
        assertEquals(TransportCommand.Play, PlayerServiceProxy.getPlayerStatus());

        // The end of the first song starts the next one; the end of the queue stops.
        waitFor("next song", () -> PlayerServiceProxy.getQueueIndex() == 1);
        // The sticky SongPosition event names the song now playing.
        assertSame(second, ((SongPosition) EventBus.getDefault().getStickyEvent(SongPosition.class)).getSong());
        assertEquals(TransportCommand.Play, PlayerServiceProxy.getPlayerStatus());
        waitFor("stop at the end", () -> PlayerServiceProxy.getPlayerStatus() == TransportCommand.Stop);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, sessionState());

        // After the queue ends on index 1, playPrevious goes back to index 0.
        PlayerServiceProxy.playPrevious();
        assertEquals(0, PlayerServiceProxy.getQueueIndex());
        assertSame(first, service.getCurrentSong());
        PlayerServiceProxy.stopPlayer();
        assertEquals(TransportCommand.Stop, PlayerServiceProxy.getPlayerStatus());
    }

    @Test
    public void repeatAndShuffleChooseTheNextSong() throws Exception {
        List<Song> songs = Arrays.asList(song("a", 100), song("b", 100), song("c", 100));
        PlaybackQueue queue = PlaybackQueue.getInstance(service);
        queue.playList(songs);
        // playList starts playback; stopping it keeps the 100 ms songs from ending while the
        // indexes below are checked.
        PlayerServiceProxy.stopPlayer();
        SessionCallback session = new SessionCallback(service);
        queue.selectIndex(2);
        // On the last row with no repeat, there is no next song: -1.
        assertEquals(-1, queue.getNextIndex());
        session.onSetRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL);
        assertEquals(0, queue.getNextIndex());
        session.onSetRepeatMode(PlaybackStateCompat.REPEAT_MODE_ONE);
        // REPEAT_MODE_ALL wraps from row 2 to 0, while REPEAT_MODE_ONE keeps row 2, which playNext
        // then plays again.
        assertEquals(2, queue.getNextIndex());
        PlayerServiceProxy.playNext();
        assertSame(songs.get(2), service.getCurrentSong());

        session.onSetRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL);
        session.onSetShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL);
        PlayerServiceProxy.skipToIndex(0);
        HashSet<Song> played = new HashSet<Song>();
        // Three playNext steps from index 0 with shuffle and repeat-all must visit each of the
        // three songs exactly once.
        for (int i = 0; i < 3; i++) {
            played.add(service.getCurrentSong());
            PlayerServiceProxy.playNext();
        }
        assertEquals(new HashSet<Song>(songs), played);

        // A row moved in shuffle mode leaves the playing song current (order c, a, b).
        queue.shuffleOrder = new ArrayList<Object>(Arrays.asList(1, 2, 0));
        PlayerServiceProxy.skipToIndex(0);
        // Moving c from row 2 to row 0 shifts a from row 0 to row 1; after the refresh event the
        // current song must still be a, now found at row 1.
        queue.getSongs().add(0, queue.getSongs().remove(2));
        EventBus.getDefault().post(new QueueRefreshEvent());
        assertSame(songs.get(0), ((SongPosition) EventBus.getDefault().getStickyEvent(SongPosition.class)).getSong());
        assertEquals(1, PlayerServiceProxy.getQueueIndex());
        PlayerServiceProxy.stopPlayer();
    }

    @Test
    public void purchasesAnswerUnpaid() {
        SecurityCheck.getInstance().register(activity);
        // The proxy is ready with the bound service, and it reports no selected items until one is
        // added to the service's pending flags.
        assertTrue(PlayerServiceProxy.isReady());
        assertTrue(PlayerServiceProxy.getSelectedItems().isEmpty());
        // Only a test marks the upgrade as bought; the gates then see it.
        service.getPendingFlags().add(Boolean.TRUE);
        assertTrue(PlayerServiceProxy.getSelectedItems().contains(Boolean.TRUE));
    }

    @Test
    public void mediaButtonsAndRemoteControlDrivePlayback() throws Exception {
        PlayerServiceProxy.appendToQueue(Arrays.asList(song("one", 600), song("two", 600)));
        Application app = RuntimeEnvironment.getApplication();
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // The media button's play/pause key is what puts the queue's first song into Play.
        app.sendBroadcast(button);
        idle();
        assertEquals(TransportCommand.Play, PlayerServiceProxy.getPlayerStatus());
        // The app's own next-track action moves the queue from index 0 to 1.
        app.sendBroadcast(new Intent("com.soundseeder.intent.action.NEXT_TRACK"));
        idle();
        assertEquals(1, PlayerServiceProxy.getQueueIndex());
        // The audio-becoming-noisy broadcast must pause playback.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertEquals(TransportCommand.Pause, PlayerServiceProxy.getPlayerStatus());
        assertNotEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
        app.sendBroadcast(new Intent("com.soundseeder.intent.action.SHOW_FAV_STATIONS"));
        idle();
        // The activity is started from the service rather than from an activity, so its intent
        // carries FLAG_ACTIVITY_NEW_TASK.
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals("com.soundseeder.intent.action.SHOW_FAV_STATIONS", shown.getAction());
        assertTrue((shown.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        PlayerServiceProxy.stopPlayer();
    }
}
