package com.norrirex.android.soundseeder.player.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.norrirex.android.soundseeder.AppRunner;
import com.norrirex.android.soundseeder.player.PlayerService;
import com.norrirex.android.soundseeder.player.PlayerServiceProxy;
import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.model.Song;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import app.adapter.SpeakerAdapter;
import app.media.SpeakerConnection;
import app.net.PlaybackService;
import app.playback.ChannelMode;
import player.state.AudioOutput;

/**
 * From the app's start: the player streams to a speaker engine of this app on this
 * machine. Both run in this process: the Wi-Fi address of the device is 127.0.0.2, and the
 * speaker is added as 127.0.0.1, so every connection stays on the loopback interface.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiRoomTest {
    /**
     * Sample rate of the generated songs; at 16-bit mono one second is RATE * 2 = 88200 bytes.
     */
    private static final int RATE = 44100;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Bytes the host's own playback thread wrote to its track.
     */
    private final ByteArrayOutputStream local = new ByteArrayOutputStream();
    /**
     * Bytes the speaker engine's playback thread wrote to its track.
     */
    private final ByteArrayOutputStream speakerOut = new ByteArrayOutputStream();
    /**
     * Called on the audio threads, not the test thread, so each append takes the target buffer's
     * lock, the same lock the assertions hold while they copy the buffer.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        String thread = Thread.currentThread().getName();
        // Only the two named threads count; a write from any other thread maps to null and is
        // dropped.
        ByteArrayOutputStream out = "PlaybackThread".equals(thread) ? local : "PlayDataPackagesThread".equals(thread) ? speakerOut : null;
        if (out != null) {
            synchronized (out) {
                out.write(data, 0, data.length);
            }
        }
    };
    private ServiceController<PlayerService> host;
    /**
     * A second PlayerService that is created but not started; it becomes the receiving side once
     * it is set to speaker output below.
     */
    private ServiceController<PlayerService> speakerSide;
    private PlayerService player;
    /**
     * The tone most recently made by song(), kept for comparing the played bytes.
     */
    private byte[] pcm;

    @Before
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.2"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // The decoder copies each input buffer unchanged, so the bytes reaching either track equal
        // the WAV's PCM, which the byte-for-byte assertions need.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, new ShadowMediaCodec.CodecConfig(1600, 1600, (in, out) -> out.put(in)));
        // commit() writes synchronously, so the services and screens created next already see the
        // intro and autoconnect turned off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showIntro", false).putBoolean("autoconnect", false).commit();
        // Registered before any service starts, so no write is missed.
        ShadowAudioTrack.addAudioDataListener(listener);
        host = AppRunner.installHost();
        player = host.get();
        speakerSide = Robolectric.buildService(PlayerService.class).create();
        speakerSide.get().onEvent(AudioOutput.speaker);
        // on its own device the speaker would not hear the player's output changes
        EventBus.getDefault().unregister(speakerSide.get());
    }

    @After
    public void stop() {
        AppRunner.endActivities();
        ShadowAudioTrack.removeAudioDataListener(listener);
        speakerSide.destroy();
        host.destroy();
        // The proxy's static service and the sticky events outlive a test, so both are cleared for
        // the next one.
        PlayerServiceProxy.service = null;
        EventBus.getDefault().removeAllStickyEvents();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about 5 s plus looper time, idling the main looper
     * each round so posted callbacks run; it then fails with the given message if the condition
     * still does not hold.
     */
    private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * The speaker engine's shared instance, read fresh on each call.
     */
    private static PlaybackService speaker() {
        return PlaybackService.instance;
    }

    /** Types the address into the add-speaker dialog that shows and confirms it. */
    private static AlertDialog enterAddress(String address) {
        // Takes whichever dialog showed last, so the same helper serves the first add dialog and
        // the one shown after a refused address.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<>();
        // The field is found by the address prefix it already shows, and the first match is taken.
        dialog.getWindow().getDecorView().findViewsWithText(found, "127.0.0.", View.FIND_VIEWS_WITH_TEXT);
        ((EditText) found.get(0)).setText(address);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    @Test
    public void addsASpeakerByIpStreamsToItAndDisconnects() throws Exception {
        Activity splash = AppRunner.start(Robolectric.buildActivity(SplashActivity.class)).get();
        // The main screen is built from the intent the splash screen fired, as at app start.
        PlayerMainActivity main = AppRunner.start(Robolectric.buildActivity(PlayerMainActivity.class, shadowOf(splash).getNextStartedActivity())).get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.speakers));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals("speakers", next.getStringExtra("type"));
        SoundSeederDevicesActivity devices = AppRunner.start(Robolectric.buildActivity(SoundSeederDevicesActivity.class, next)).get();
        idle();

        // a bad address is refused with the code's message, a good one adds the speaker
        devices.onOptionsItemSelected(new RoboMenuItem(R.id.item_demo_mode));
        // This menu item opens the add dialog; in the first address the last part, 300, is above
        // 255, so the address is refused.
        enterAddress("127.0.0.300");
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // The refusal dialog shows this message and still has an address field, which the next
        // call fills.
        assertEquals(devices.getString(R.string.dialog_enter_invalid_ipaddress), ((TextView) again.findViewById(android.R.id.message)).getText().toString());
        enterAddress("127.0.0.1");
        // Connected means the player counts one speaker and the speaker engine reports playing.
        waitFor("speaker connected", () -> player.countConnectedSpeakers() == 1 && speaker().isPlaying());
        RecyclerView list = devices.findViewById(R.id.speaker_mgmt_recycler_view);
        // Robolectric lays nothing out by itself; measuring and laying out the list creates its
        // rows so view holders can be looked up.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getAdapter().getItemCount());
        SpeakerAdapter.SpeakerViewHolder row = (SpeakerAdapter.SpeakerViewHolder) list.findViewHolderForAdapterPosition(1);
        assertEquals(player.getDeviceName(), row.title.getText().toString());

        // play: the speaker's track gets what the local track gets
        PlayerServiceProxy.playSong(song("tone", 500));
        // the local track starts with the speakers' lead in silence
        int lead = RATE * 2 * PlayerService.SPEAKER_LEAD / 1000;
        // RATE * 2 is bytes per second, so lead is SPEAKER_LEAD milliseconds in bytes, at 88.2
        // bytes per millisecond; the local buffer must hold exactly the lead plus the tone, while
        // the speaker wait accepts at least pcm.length and the assertion below then demands
        // exactly pcm.
        waitFor("played on both", () -> local.size() == lead + pcm.length && speakerOut.size() >= pcm.length);
        // Both buffers are copied under the speaker buffer's lock; in the local one the tone
        // starts right after the lead bytes.
        synchronized (speakerOut) {
            assertArrayEquals(pcm, speakerOut.toByteArray());
            assertArrayEquals(pcm, Arrays.copyOfRange(local.toByteArray(), lead, lead + pcm.length));
        }
        // The song's title reaches the speaker apart from the audio, so it is awaited on its own.
        waitFor("song sent", () -> speaker().getConnectedStation().currentSong != null
                && "tone".equals(speaker().getConnectedStation().currentSong.title));

        // a volume change on its row reaches the speaker
        speaker().setVolumeLevel(3);
        // The level was set to 3 first so that reaching 9 can only come from this call; the row's
        // listener is called directly with fromUser true, as a drag would.
        row.seekBar.progressListener.onProgressChanged(row.seekBar, 9, true);
        waitFor("volume set", () -> speaker().getVolumeLevel() == 9);

        // its power button disconnects it
        row.powerButton.performClick();
        // Disconnection is checked on both sides: the player's speaker count and the speaker's
        // connected station.
        waitFor("speaker disconnected", () -> player.countConnectedSpeakers() == 0 && speaker().getConnectedStation() == null);
    }

    @Test
    public void freeTimeEndsTheStreamAfterItsBudget() throws Exception {
        // Advances by 1 minus the current count, so from 0 by +1 or from 5 by -4, leaving the
        // counter at 1; the speaker is then connected straight through the service.
        player.advanceGlobalCounter(1 - player.getGlobalCounter());
        player.connectSpeaker("127.0.0.1");
        waitFor("speaker connected", () -> player.countConnectedSpeakers() == 1);
        long connected = System.currentTimeMillis();
        // The cut-off must drop the speaker on both sides and show the player's error text as the
        // latest toast.
        waitFor("cut off", () -> player.countConnectedSpeakers() == 0 && speaker().getConnectedStation() == null
                && player.getPlaybackErrorText().equals(ShadowToast.getTextOfLatestToast()));
        // The stream must have run over 500 ms, so the cut-off did not come at connect time.
        assertTrue(System.currentTimeMillis() - connected > 500);
    }

    @Test
    public void eachSpeakerPlaysTheChannelItPicked() throws Exception {
        // a stereo song: the tone on the left, silence on the right; short enough that a speaker
        // which gets it late drops none of it (46080 bytes)
        byte[] left = AppRunner.tone(RATE, 200);
        byte[] stereo = new byte[left.length * 2];
        // Copies mono sample k (bytes 2k and 2k+1) to bytes 4k and 4k+1, the left half of stereo
        // frame k, e.g. mono bytes 2-3 land at 4-5; the right halves stay zero.
        for (int i = 0; i < left.length; i += 2) {
            System.arraycopy(left, i, stereo, 2 * i, 2);
        }
        Song song = AppRunner.song(folder.newFile("stereo.wav"), "stereo", "Album", RATE, 2, stereo);
        // Left is picked before connecting, so the first stream must come out as the left channel
        // alone, equal to the mono tone.
        speaker().setSpeakerMode(ChannelMode.Left, false);
        // Points the proxy's static service at the host player so playSong reaches it.
        PlayerServiceProxy.service = player;
        player.connectSpeaker("127.0.0.1");
        waitFor("speaker connected", () -> player.countConnectedSpeakers() == 1 && speaker().isPlaying());
        PlayerServiceProxy.playSong(song);
        waitFor("left played", () -> speakerOut.size() >= left.length);
        synchronized (speakerOut) {
            assertArrayEquals(left, speakerOut.toByteArray());
            // Cleared under the lock so the second play is compared on its own.
            speakerOut.reset();
        }
        speaker().setSpeakerMode(ChannelMode.Stereo, true);
        // The change is awaited on the player's record of the speaker, so the next song is sent
        // only after the player knows the channel.
        waitFor("stereo picked", () -> ((SpeakerConnection) player.speakers()[0]).getChannel() == ChannelMode.Stereo);
        PlayerServiceProxy.playSong(song);
        waitFor("stereo played", () -> speakerOut.size() >= stereo.length);
        synchronized (speakerOut) {
            assertArrayEquals(stereo, speakerOut.toByteArray());
        }
    }

    /** A song of the given length whose file the extractor reads as 16-bit mono PCM. */
    private Song song(String name, int millis) throws Exception {
        // Stores the tone in pcm for the assertions; each call replaces it.
        pcm = AppRunner.tone(RATE, millis);
        return AppRunner.song(folder.newFile(name + ".wav"), name, "Album", RATE, pcm);
    }
}
