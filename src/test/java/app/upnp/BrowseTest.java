/*
 * Runs the browse screen against a MediaServer that serves a temporary Music folder holding
 * Album/Song.wav, Single.mp3 and cover.jpg, with the host player installed. The test opens
 * UPnPActivity, checks that its rows survive a recreate, opens Music and then Album, and plays
 * Song through an extractor track registered for the server's URL. Teardown waits for playback to
 * end before destroying the player.
 */
package app.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Looper;

import app.model.DetailItem;
import app.playback.TransportCommand;
import app.upnp.browse.ContainerItem;

import com.norrirex.android.soundseeder.AppRunner;
import com.norrirex.android.soundseeder.player.PlayerService;
import com.norrirex.android.soundseeder.player.PlayerServiceProxy;
import com.norrirex.android.soundseeder.player.ui.UPnPActivity;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import mediaserver.MediaServer;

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
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** The browse screen against the media server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    public MediaServer server;
    public ServiceController<PlayerService> player;

    @Before
    public void start() throws Exception {
        // Creates Music and Music/Album; the audio files are 4096 zero bytes.
        File album = folder.newFolder("Music", "Album");
        Files.write(new File(album, "Song.wav").toPath(), new byte[4096]);
        Files.write(new File(album.getParentFile(), "Single.mp3").toPath(), new byte[4096]);
        // The folder holds cover.jpg, yet the expected rows are only Album and Single.
        Files.write(new File(album.getParentFile(), "cover.jpg").toPath(), new byte[16]);
        server = new MediaServer(album.getParentFile());
        player = AppRunner.installHost();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        AppRunner.endActivities();
        // The short song has ended; the player learns it on the main thread before it is stopped.
        Thread playback = player.get().playbackThread;
        if (playback != null) {
            playback.join(5000);
        }
        shadowOf(Looper.getMainLooper()).idle();
        player.destroy();
        // Static, so it is cleared for the next test's host.
        PlayerServiceProxy.service = null;
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** Checks the labels of the rows the screen shows, once they are these: the server answers on its own thread. */
    public static void assertRows(ArrayList items, String... expected) throws InterruptedException {
        List<String> labels = new ArrayList<>();
        // Up to 100 polls: the first immediately and the rest 100 ms apart, rebuilding the labels
        // from each item's summary every time.
        for (int i = 0; i < 100 && !labels.equals(List.of(expected)); i++) {
            Thread.sleep(i == 0 ? 0 : 100);
            shadowOf(Looper.getMainLooper()).idle();
            labels.clear();
            for (Object item : items) labels.add(((DetailItem) item).getSummary());
        }
        assertEquals(List.of(expected), labels);
    }

    @Test
    public void listsServerFoldersAndFilesAndPlaysAFile() throws Exception {
        ActivityController<UPnPActivity> controller = AppRunner.start(Robolectric.buildActivity(UPnPActivity.class));
        assertRows(controller.get().listItems, "Music");
        // the screen turned: opening a folder then enables the new screen's path
        UPnPActivity activity = controller.recreate().get();
        assertRows(activity.listItems, "Music");
        assertEquals(ContainerItem.class, activity.listItems.get(0).getClass());

        // Opening a folder fills loadedItems rather than listItems.
        activity.onItemClick(0, null);
        assertRows(activity.loadedItems, "Album", "Single");
        assertTrue(activity.pathSpinner.isEnabled());
        activity.onItemClick(0, null);
        // The row reads "Song", without the .wav extension.
        assertRows(activity.loadedItems, "Song");

        String url = server.url("Album/Song.wav");
        // The shadow extractor plays only tracks registered for a data source, so a raw 44100 Hz
        // stereo track of 4096 bytes is registered for the URL the player will open.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(url),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 44100, 2), new byte[4096]);
        activity.onItemClick(0, null);
        // The player's current song is the server URL of the clicked file, and its state is Play.
        assertEquals(url, player.get().getCurrentSong().path);
        assertEquals(TransportCommand.Play, player.get().getPlayState());
    }
}
