/*
 * Drives the playback engine in speaker mode from a peer that stands for the player at 127.0.0.2.
 * Setup hooks a listener that copies every byte written to any AudioTrack into played, opens the
 * peer's audio server on port 42441, creates PlayerService and posts AudioOutput.speaker on
 * EventBus, then takes the PlaybackService built for that service. Each test talks to the speaker,
 * either over TCP on control port 42440 or over UDP on port 33324, and checks the replies, the
 * bytes played and the engine's state. Teardown reverses this and finally asserts that destroying
 * the service released its multicast lock.
 */
package app.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.AudioFormat;

import com.norrirex.android.soundseeder.player.PlayerService;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;

import app.playback.AudioPacket;
import app.playback.ChannelMode;
import player.state.AudioOutput;

/**
 * The speaker engine that PlayerService starts when the output switches to the speaker
 * serves a player on this machine. The player is a test peer at 127.0.0.2 speaking the player's
 * side of the protocol; the speaker is 127.0.0.1 (speaker.ipPrefix=127. in the pom).
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakerModeTest {
    private static final String PEER = "127.0.0.2";

    /**
     * Written by the audio thread through the listener and read by the test thread, so every
     * access holds this object's monitor.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Called once for each AudioTrack write and appends the written buffer in order.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        synchronized (played) {
            played.write(data, 0, data.length);
        }
    };
    private ServiceController<PlayerService> controller;
    private PlaybackService speaker;
    /**
     * The peer's audio port, which the speaker is expected to connect to by itself after a
     * successful handshake.
     */
    private ServerSocket audioServer;

    @Before
    public void startSpeakerMode() throws Exception {
        // Registered before the service exists, so no early write can be missed.
        ShadowAudioTrack.addAudioDataListener(listener);
        // Bound before the output is switched, so the speaker's outgoing audio connection finds a
        // listener with a backlog of 5.
        audioServer = new ServerSocket(42441, 5, InetAddress.getByName(PEER));
        // Any accept waits at most 5 s, so a speaker that never connects fails with
        // SocketTimeoutException instead of hanging the run.
        audioServer.setSoTimeout(5000);
        controller = Robolectric.buildService(PlayerService.class).create();
        // Posted only after create(), once the service exists to receive the switch to the
        // speaker.
        EventBus.getDefault().post(AudioOutput.speaker);
        // The engine for this service's context, which the tests inspect and drive directly.
        speaker = PlaybackService.getInstance(controller.get());
    }

    @After
    public void stop() throws Exception {
        ShadowAudioTrack.removeAudioDataListener(listener);
        // The engine is released before the service is destroyed; the service's lock is checked
        // only after both have happened.
        speaker.release();
        controller.destroy();
        // Frees port 42441 so the next test can bind it again.
        audioServer.close();
        EventBus.getDefault().removeAllStickyEvents();
        // the multicast lock that speaker mode took goes with the service
        assertFalse(controller.get().multicastLock.isHeld());
    }

    /** The peer's control connection to the speaker's port 42440; it writes the given lines. */
    private BufferedReader send(String... lines) throws Exception {
        // Bound to PEER on any free port before connecting, so the control connection comes from
        // the player's address.
        Socket socket = new Socket();
        socket.bind(new InetSocketAddress(PEER, 0));
        // Fails after 2 s if the speaker's control listener is not accepting.
        socket.connect(new InetSocketAddress("127.0.0.1", 42440), 2000);
        // Each readLine on the returned reader then waits at most 5 s.
        socket.setSoTimeout(5000);
        // Autoflush pushes out each println as soon as it is written. Both directions use UTF-8.
        PrintStream out = new PrintStream(socket.getOutputStream(), true, "UTF-8");
        for (String line : lines) {
            out.println(line);
        }
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
    }

    @Test
    public void playerHandshakesAndStreamsToTheSpeaker() throws Exception {
        // One connection carries the whole exchange: the player record with version 130, then
        // commands, each setter followed by its value on the next line.
        BufferedReader replies = send("$setPlayer$", "[\"P1\",\"Peer\",130,true]", "$idS$", "$getType$",
                "$setv$", "5", "$setch$", "3", "$getv$", "$getch$");
        // Four replies arrive, one for each query and none for the setters. $idS$ returns the
        // service UUID plus "_130", $getType$ returns "2", $getv$ returns the volume 5 just set
        // and $getch$ returns channel 3.
        assertEquals(controller.get().getUuid() + "_130", replies.readLine());
        assertEquals("2", replies.readLine());
        assertEquals("5", replies.readLine());
        assertEquals("3", replies.readLine());
        // Channel 3 on the wire is ChannelMode.Right.
        assertEquals(ChannelMode.Right, speaker.getSpeakerMode());

        // the speaker connects to the player's audio port by itself and plays what it is sent
        Socket audio = audioServer.accept();
        DataOutputStream out = new DataOutputStream(audio.getOutputStream());
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // 40 packets of 882 bytes each, 441 16-bit mono samples or 10 ms at 44100 Hz, so the
        // timestamps i*10 advance by 10 ms. Only the first packet passes true.
        for (int i = 0; i < 40; i++) {
            byte[] pcm = new byte[882];
            // Filling each packet with its own index makes a dropped or reordered packet change
            // the bytes compared below.
            Arrays.fill(pcm, (byte) i);
            AudioPacket.create(pcm, 0, i == 0, 44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, i * 10)
                    .writeTo(out, 0, false);
            // Only the raw PCM is kept, without packet framing: 40 × 882 = 35280 bytes, which is
            // what played must equal.
            sent.write(pcm);
        }
        // Polls up to 100 × 50 ms = 5 s and stops as soon as enough bytes have been played.
        for (int i = 0; i < 100 && played.size() < sent.size(); i++) {
            Thread.sleep(50);
        }
        // Holding the lock keeps the audio thread from appending while the array is copied.
        synchronized (played) {
            assertArrayEquals(sent.toByteArray(), played.toByteArray());
        }

        // a channel change on the speaker is told to the player on the audio connection
        speaker.setSpeakerMode(ChannelMode.Left, true);
        // The speaker answers on the same audio socket, in the reverse direction.
        BufferedReader fromSpeaker = new BufferedReader(new InputStreamReader(audio.getInputStream(), "UTF-8"));
        assertEquals("$Psetch$", fromSpeaker.readLine());
        // ChannelMode.Left goes out as channel 2.
        assertEquals("2", fromSpeaker.readLine());

        // a reset audio connection ends playback, though the player still answers the heartbeat
        ServerSocket heartbeat = new ServerSocket(5353, 50, InetAddress.getByName(PEER));
        assertTrue(speaker.isPlaying());
        // Linger 0 makes close() reset the connection instead of ending it normally.
        audio.setSoLinger(true, 0);
        audio.close();
        // Gives playback up to 40 × 50 ms = 2 s to stop.
        for (int i = 0; i < 40 && speaker.isPlaying(); i++) {
            Thread.sleep(50);
        }
        // Closed before the assertion, so the port is freed whether or not playback stopped.
        heartbeat.close();
        assertFalse(speaker.isPlaying());
    }

    @Test
    public void playerBelowVersion130IsRefused() throws Exception {
        // Version 129 is one below the 130 accepted above.
        send("$setPlayer$", "[\"P0\",\"Old\",129,true]");
        // Polls up to 100 × 20 ms = 2 s; a refused player is still recorded as the connected
        // station.
        for (int i = 0; i < 100 && speaker.getConnectedStation() == null; i++) {
            Thread.sleep(20);
        }
        assertEquals("P0", speaker.getConnectedStation().getId());
        // A refused player gets no control thread.
        assertNull(speaker.controlThread);
        // The wait is cut to 1 s; a timeout is the expected outcome.
        audioServer.setSoTimeout(1000);
        try {
            audioServer.accept();
            fail("the speaker connected to an old player");
        } catch (SocketTimeoutException expected) {
        }
    }

    @Test
    public void helloListenerAnswersWithTheUuid() throws Exception {
        // The peer's UDP socket on port 33323, where the listener's reply must arrive.
        DatagramSocket player = new DatagramSocket(new InetSocketAddress(PEER, 33323));
        // Each try waits 300 ms; with i running from 0 to 10 there are 11 tries, about 3.3 s.
        player.setSoTimeout(300);
        // The answer must fit in 16 bytes, since a datagram socket drops whatever does not fit the
        // buffer.
        DatagramPacket reply = new DatagramPacket(new byte[16], 16);
        // resent until the listener, which starts on its own thread, answers
        for (int i = 0; ; i++) {
            // A single byte 'P' sent to the speaker's listener on port 33324.
            player.send(new DatagramPacket(new byte[] {'P'}, 1, InetAddress.getByName("127.0.0.1"), 33324));
            try {
                player.receive(reply);
                break;
            } catch (SocketTimeoutException e) {
                // After the eleventh timeout the exception is rethrown and fails the test.
                if (i == 10) {
                    throw e;
                }
            }
        }
        player.close();
        // Only the received length is decoded, with the platform default charset.
        assertEquals(controller.get().getUuid(), new String(reply.getData(), 0, reply.getLength()));
    }
}
