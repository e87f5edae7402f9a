/*
 * Drives the app's DLNA renderer end to end. start installs PlayerService as the host would and
 * binds it from a plain activity, which starts the renderer, then brings up a separate jUPnP
 * control point. The test finds the MediaRenderer device and runs AVTransport and RenderingControl
 * actions through invoke. It then checks PlayerService's song, play state, seek target and the
 * system music volume. A shadow audio listener counts the PCM bytes written, and a semaphore
 * inside the registered decoder holds playback mid-song while the actions run; stop frees the
 * decoder before tearing everything down.
 */
package app.upnp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.os.Looper;

import app.playback.TransportCommand;

import com.norrirex.android.soundseeder.AppRunner;
import com.norrirex.android.soundseeder.player.PlayerService;
import com.norrirex.android.soundseeder.player.PlayerServiceProxy;

import de.greenrobot.event.EventBus;

import java.util.Collection;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.android.AndroidUpnpServiceConfiguration;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** The app as a DLNA renderer, driven by a jUPnP control point on loopback. */
@RunWith(RobolectricTestRunner.class)
public class RendererTest {
    /**
     * Controller of the PlayerService created by AppRunner.installHost; stop destroys it.
     */
    private ServiceController<PlayerService> player;
    public UpnpService controlPoint;
    /**
     * Total bytes handed to any AudioTrack since the listener was added; the test polls it to see
     * that audio reached the output.
     */
    public final AtomicInteger written = new AtomicInteger();
    /**
     * Two permits: each decode call takes one after copying its input, so the first two calls
     * return and the third blocks inside the decoder until stop releases permits.
     */
    public final Semaphore decoding = new Semaphore(2);
    /**
     * Adds each written chunk's byte count to written; stop removes it again.
     */
    public final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> written.addAndGet(data.length);

    /** Starts the app's host and binds PlayerService as an activity does, which starts the renderer. */
    @Before
    public void start() {
        // Must run before bindService so that the shadow application already maps PlayerService's
        // and the renderer's component names to their binders.
        player = AppRunner.installHost();
        PlayerServiceProxy.bindService(Robolectric.buildActivity(Activity.class).create().get(), null);
        // Runs the queued main-looper work, so the bind's connection callback, and with it the
        // renderer start, happens before the control point looks for devices.
        idle();
        controlPoint = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration(0));
        controlPoint.startup();
    }

    @After
    public void stop() {
        ShadowAudioTrack.removeAudioDataListener(listener);
        // Releases far more permits than a test can use, so a decode call blocked in
        // acquireUninterruptibly returns and the playback thread can finish when the service is
        // destroyed.
        decoding.release(100);
        controlPoint.shutdown();
        player.destroy();
        // Clears the proxy's static binding and EventBus sticky events so the next test starts
        // without this test's service or song state.
        PlayerServiceProxy.service = null;
        EventBus.getDefault().removeAllStickyEvents();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Discovery runs on jUPnP's own threads, so this polls the registry every 100 ms, up to 100
     * times (about ten seconds), for a version-1 device of this type and returns the first one
     * found.
     */
    public Device find(String type) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Collection<Device> found = controlPoint.getRegistry().getDevices(new UDADeviceType(type, 1));
            if (!found.isEmpty()) return found.iterator().next();
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type + " found");
    }

    /** Runs a UPnP action with the given name/value inputs and waits for its answer. */
    public ActionInvocation invoke(Service service, String action, Object... inputs) throws Exception {
        ActionInvocation invocation = new ActionInvocation(service.getAction(action));
        // InstanceID is set to 0 for every action; the remaining inputs alternate name and value,
        // so ("Speed", "1") sets Speed to "1", and an odd count throws on inputs[i + 1].
        invocation.setInput("InstanceID", new UnsignedIntegerFourBytes(0));
        for (int i = 0; i < inputs.length; i += 2) invocation.setInput((String) inputs[i], inputs[i + 1]);
        // get() blocks until the callback finishes; a failed action leaves its failure on the
        // invocation, which the assertion below turns into a test failure.
        controlPoint.getControlPoint().execute(new ActionCallback.Default(invocation, controlPoint.getControlPoint())).get();
        assertEquals(null, invocation.getFailure());
        return invocation;
    }

    @Test
    public void controlPointPlaysSetsVolumeAndStops() throws Exception {
        String url = "http://127.0.0.1:1/stand-in.wav";
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 44100, 2);
        // One second of all-zero 16-bit stereo at 44.1 kHz is 44100 × 2 channels × 2 bytes =
        // 176400 bytes, registered so the extractor serves this track for the URL.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(url), format, new byte[176400]);
        // The stand-in decoder lets two buffers through, then holds the song mid-play.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
            out.put(in);
            decoding.acquireUninterruptibly();
        }));
        ShadowAudioTrack.addAudioDataListener(listener);
        Device device = find("MediaRenderer");
        Service transport = device.findService(new UDAServiceType("AVTransport", 1));
        Service rendering = device.findService(new UDAServiceType("RenderingControl", 1));
        PlayerService service = player.get();

        invoke(transport, "SetAVTransportURI", "CurrentURI", url, "CurrentURIMetaData", "");
        invoke(transport, "Play", "Speed", "1");
        assertEquals(url, service.getCurrentSong().path);
        assertEquals(TransportCommand.Play, service.getPlayState());
        // Waits up to five seconds for the first write; because the decoder is held, exactly one
        // 4096-byte output buffer has reached the track by then.
        for (int i = 0; i < 50 && written.get() == 0; i++) Thread.sleep(100);
        assertEquals(4096, written.get());

        assertEquals("Stop,Pause,Seek", invoke(transport, "GetCurrentTransportActions").getOutput("Actions").toString());
        invoke(transport, "Seek", "Unit", "REL_TIME", "Target", "01:00:00");
        // A REL_TIME target of one hour is 3600 s, or 3,600,000,000 µs, which the playback thread
        // keeps as its seek target.
        assertEquals(3600000000L, service.playbackThread.seekUs);

        invoke(rendering, "SetVolume", "Channel", "Master", "DesiredVolume", new UnsignedIntegerTwoBytes(40));
        AudioManager audio = service.getSystemService(AudioManager.class);
        // DesiredVolume is a percent of the stream maximum with integer division: for example, a
        // maximum of 15 at 40 gives 15 × 40 / 100 = 6.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 40 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        invoke(transport, "Stop");
        assertEquals(TransportCommand.Stop, service.getPlayState());

        // DIDL durations carry fractional seconds
        invoke(transport, "SetAVTransportURI", "CurrentURI", url, "CurrentURIMetaData",
                "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"1\" parentID=\"0\" restricted=\"1\">"
                + "<dc:title>Song</dc:title><upnp:class>object.item.audioItem.musicTrack</upnp:class>"
                + "<res protocolInfo=\"http-get:*:audio/wav:*\" duration=\"0:03:25.500\">" + url + "</res></item></DIDL-Lite>");
        // The res duration 0:03:25.500 is 3 × 60 + 25.5 = 205.5 s, or 205500 ms, so fractional
        // seconds are kept to the millisecond.
        assertEquals(Long.valueOf(205500), service.getCurrentSong().duration);
    }
}
