/*
 * Walks from the splash screen into speaker mode and plays the part of a remote player with plain
 * sockets bound to 127.0.0.2. The test receives the speaker's hello on a multicast socket, answers
 * on the speaker's control port with a player named Peer, then clicks Peer and accepts the
 * speaker's audio connection. It changes the offset and channels in the settings dialog and reads
 * the lines the speaker sends, then pushes an offset from the player side and waits for the dialog
 * to show it. stop() closes the sockets opened in start() and in the test.
 */
package com.norrirex.android.soundseeder.speaker.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrirex.android.soundseeder.AppRunner;
import com.norrirex.android.soundseeder.player.PlayerService;
import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.ui.PlayerMainActivity;
import com.norrirex.android.soundseeder.player.ui.SoundSeederDevicesActivity;
import com.norrirex.android.soundseeder.player.ui.SplashActivity;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.net.PlaybackService;
import player.state.AudioOutput;

/**
 * From the app's start: main screen, navigation "Speaker mode", the players list,
 * a player on this machine (a test peer at 127.0.0.2) that answers the speaker's hello, a click on
 * its row; then the speaker settings change the offset and the channels, which the player is told.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakerModeScreenTest {
    private ServiceController<PlayerService> host;
    /**
     * The peer's audio listener, created in the test only after speaker mode is on.
     */
    private ServerSocket audioServer;
    /**
     * Receives the speaker's hello datagrams.
     */
    private MulticastSocket helloSocket;

    @Before
    public void start() throws Exception {
        host = AppRunner.installHost();
        // commit() writes synchronously, so the screens started later see these settings.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("showIntro", false).putBoolean("autoconnect", false).commit();
        // the player's hello port, on the loopback interface only
        helloSocket = new MulticastSocket(33323);
        NetworkInterface lo = NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1"));
        // Joins the group on the loopback interface only, where the speaker's hellos travel.
        helloSocket.joinGroup(new InetSocketAddress("233.3.33.23", 0), lo);
        // A 5 s timeout makes receive fail instead of blocking if no hello comes.
        helloSocket.setSoTimeout(5000);
    }

    @After
    public void stop() throws Exception {
        AppRunner.endActivities();
        // The speaker engine's instance is released before the host is destroyed.
        PlaybackService.instance.release();
        host.destroy();
        audioServer.close();
        helloSocket.close();
        EventBus.getDefault().removeAllStickyEvents();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lays out the list so its rows exist, then returns the first row holding a view whose text
     * contains the given text, ignoring case; it fails naming the text otherwise.
     */
    private static View row(RecyclerView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Clicks the item with this text in the popup list that is showing. */
    private static void clickPopupItem(String text) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // Popups live in their own windows, so every root view is searched.
        for (String name : windows.getViewRootNames()) {
            ArrayList<View> found = new ArrayList<>();
            windows.getRootView(name).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            for (View item : found) {
                // Climbs from a match until the parent is an AbsListView, then clicks that item at
                // its position and stops; matches outside any list are skipped.
                while (item.getParent() instanceof View && !(item.getParent() instanceof AbsListView)) {
                    item = (View) item.getParent();
                }
                if (item.getParent() instanceof AbsListView) {
                    AbsListView list = (AbsListView) item.getParent();
                    list.performItemClick(item, list.getPositionForView(item), 0);
                    return;
                }
            }
        }
        throw new AssertionError("no popup item " + text);
    }

    @Test
    public void speakerModeFromTheAppStartThenItsSettings() throws Exception {
        Activity splash = AppRunner.start(Robolectric.buildActivity(SplashActivity.class)).get();
        PlayerMainActivity main = AppRunner.start(Robolectric.buildActivity(PlayerMainActivity.class,
                shadowOf(splash).getNextStartedActivity())).get();
        // The speaker mode entry must open the devices screen in its players list and switch the
        // host to speaker output.
        row(main.findViewById(R.id.navigation_list), main.getString(R.string.nav_speaker_mode)).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals("players", next.getStringExtra("type"));
        SoundSeederDevicesActivity devices = AppRunner.start(Robolectric.buildActivity(SoundSeederDevicesActivity.class, next)).get();
        idle();
        assertEquals(AudioOutput.speaker, host.get().getAudioOutput());
        // the peer player's audio port, now that this device's own player ports are closed
        audioServer = new ServerSocket(42441, 5, InetAddress.getByName("127.0.0.2"));
        // Backlog 5, bound to the peer's address; the speaker connects here after Peer is clicked,
        // and accept fails after 5 s instead of blocking.
        audioServer.setSoTimeout(5000);

        // the player hears the speaker's hello and connects to its control port
        DatagramPacket hello = new DatagramPacket(new byte[16], 16);
        // The hello's payload must be exactly the host's UUID; the 16-byte buffer would cut a
        // longer payload and fail the check.
        helloSocket.receive(hello);
        assertEquals(host.get().getUuid(), new String(hello.getData(), 0, hello.getLength()));
        Socket control = new Socket();
        control.bind(new InetSocketAddress("127.0.0.2", 0));
        // Connects to whichever address sent the hello, with a 2 s timeout.
        control.connect(new InetSocketAddress(hello.getAddress(), 42440), 2000);
        // Announces a player with id P1 and name Peer.
        new PrintStream(control.getOutputStream(), true, "UTF-8").println("$setPlayer$\n[\"P1\",\"Peer\",130,true]");
        // Polls up to 100 times 20 ms for the station; if it never appears, the row lookup below
        // throws.
        for (int i = 0; i < 100 && PlaybackService.instance.getStation("P1") == null; i++) {
            Thread.sleep(20);
        }
        idle();
        row(devices.findViewById(R.id.recycler_view), "Peer").performClick();
        Socket audio = audioServer.accept();
        // Up to 2 s for the speaker to start playing; the station check below fails if it did not
        // connect to P1.
        for (int i = 0; i < 100 && !PlaybackService.instance.isPlaying(); i++) {
            Thread.sleep(20);
        }
        assertEquals("P1", PlaybackService.instance.getConnectedStation().getId());

        // the speaker settings: offset and channels, which the player is told on the audio connection
        BufferedReader fromSpeaker = new BufferedReader(new InputStreamReader(audio.getInputStream(), "UTF-8"));
        // Settings changes go out on the audio connection as lines: a command, then its value.
        devices.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        idle();
        SpeakerSettingsDialog settings = (SpeakerSettingsDialog) devices.getSupportFragmentManager().findFragmentByTag("settingsDiag");
        assertEquals("Connected to Peer", ((TextView) settings.getView().findViewById(R.id.textview_connection_state)).getText().toString());

        settings.getView().findViewById(R.id.button_offset).performClick();
        // Progress 25 is sent and shown as 250, so each step of the offset bar is 10 ms.
        androidx.appcompat.app.AlertDialog offsetDialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) offsetDialog.findViewById(R.id.seekbar_offset)).setProgress(25);
        offsetDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("$Poffm$", fromSpeaker.readLine());
        assertEquals("250", fromSpeaker.readLine());
        assertEquals("250ms", ((TextView) settings.getView().findViewById(R.id.textview_offset_value)).getText().toString());

        settings.getView().findViewById(R.id.button_channel_conf).performClick();
        idle();
        // The channel menu opens as a popup list in its own window.
        clickPopupItem("Left");
        idle();
        assertEquals("$Psetch$", fromSpeaker.readLine());
        // Picking Left sends the value 2.
        assertEquals("2", fromSpeaker.readLine());
        assertEquals("Left", ((TextView) settings.getView().findViewById(R.id.text_channel_conf)).getText().toString());

        // the player sets the offset: the open settings show its value
        new PrintStream(control.getOutputStream(), true, "UTF-8").println("$setOffM$\n300");
        // The player's offset arrives on the control connection off the main thread, so the loop
        // polls 250 times 20 ms and idles the looper to let the view update.
        TextView offsetValue = settings.getView().findViewById(R.id.textview_offset_value);
        for (int i = 0; i < 250 && !"300ms".equals(offsetValue.getText().toString()); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("300ms", offsetValue.getText().toString());
    }
}
