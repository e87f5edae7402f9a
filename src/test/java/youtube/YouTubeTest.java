/*
 * Drives the app end to end under Robolectric against a local YouTubeServer: each test hides the
 * intro, installs the player service through AppRunner, then shares a YouTube link with
 * PlayerMainActivity and follows the YoutubeSongListActivity it opens. The tests cover three
 * cases: the refusal in the free state, listing and playing a playlist, and downloading one video
 * into MediaStore. Media work the host cannot do is fed by hand. Shadow codecs and extractors get
 * the server's WAV samples, downloads() acts as the system download manager, and the Mp4Muxer and
 * OffsetExtractor shadows write and read files as a device would. tearDown must undo setUp,
 * because the proxy's static service field and the server outlive a single test.
 */
package youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.MediaFormat;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.norrirex.android.soundseeder.AppRunner;
import com.norrirex.android.soundseeder.player.PlayerService;
import com.norrirex.android.soundseeder.player.PlayerServiceProxy;
import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.model.Song;
import com.norrirex.android.soundseeder.player.model.StreamedSongYT;
import com.norrirex.android.soundseeder.player.ui.PlayerMainActivity;
import com.norrirex.android.soundseeder.player.ui.YoutubeSongListActivity;

import android.widget.TextView;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.android.providers.media.MediaProvider;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.playback.TransportCommand;
import youtubeserver.YouTubeServer;

/** YouTube links shared with the main screen, against the YouTube stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {
    private YouTubeServer server;
    /**
     * Kept so tearDown can destroy the same service that setUp installed.
     */
    private ServiceController<PlayerService> controller;
    private PlayerService service;

    @Before
    public void setUp() throws Exception {
        server = YouTubeServer.start();
        // Written before installHost and before any activity starts, so the main screen opened
        // later is expected to skip its intro.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("showIntro", false).apply();
        controller = AppRunner.installHost();
        service = controller.get();
    }

    @After
    public void tearDown() {
        AppRunner.endActivities();
        controller.destroy();
        // The field is static, so without this it would still point at the destroyed service in
        // the next test.
        PlayerServiceProxy.service = null;
        server.stop();
    }

    /**
     * Polls up to 300 times, about 3 s of sleeping plus idle time, and then asserts, so a timeout
     * fails the test. Idling the main looper on each round matters because results posted to the
     * main thread from background threads only run when the test idles it.
     */
    private static void waitFor(BooleanSupplier test) throws InterruptedException {
        for (int i = 0; i < 300 && !test.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(test.getAsBoolean());
    }

    /** Shares the link with the main screen; returns the YouTube list it opens, or null. */
    private YoutubeSongListActivity share(String link) {
        // The main looper is idled before the share intent, so the activity's start-up work has
        // run first.
        ActivityController<PlayerMainActivity> main = AppRunner.start(Robolectric.buildActivity(PlayerMainActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
        // Delivers the link as a new ACTION_SEND intent to the running main screen.
        main.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, link));
        // Returns null when the main screen started nothing, as in the free state, where only a
        // toast is shown.
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        return next == null ? null : AppRunner.start(Robolectric.buildActivity(YoutubeSongListActivity.class, next)).get();
    }

    @Test
    public void inTheFreeStateASharedLinkIsNotActivated() {
        service.setDeviceName("yt_x");
        // No pending flag is added here, so the share is refused and no list activity is opened.
        assertNull(share("https://youtu.be/seedTone440"));
        assertEquals("Sorry, youtube support is not activated for you.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPlaylistLinkListsItsVideosAndPlayAllPlaysTheFirst() throws Exception {
        service.getPendingFlags().add(Boolean.TRUE); // test only: the upgrade is bought
        service.setDeviceName("yt_x");
        YoutubeSongListActivity list = share("https://www.youtube.com/playlist?list=PLseederSessions");
        waitFor(() -> list.getAdapter().getDataCount() == 3);
        assertEquals("Seeder Sessions", ((TextView) list.findViewById(R.id.headerLineOne)).getText().toString());
        StreamedSongYT first = (StreamedSongYT) list.getSongList().get(0);
        assertEquals(Arrays.asList("Morning Tone", "Low Hum", "Evening Chime"),
                Arrays.asList(first.title, list.getSongList().get(1).title, list.getSongList().get(2).title));
        // Durations are in milliseconds, for example 65000 for the third video, which is one
        // minute five seconds.
        assertEquals(Arrays.asList(3000L, 4000L, 65000L),
                Arrays.asList(first.duration, list.getSongList().get(1).duration, list.getSongList().get(2).duration));

        // The device decodes the stand-in's stream of the first video, 100 ms of sound in 100 ms.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, new ShadowMediaCodec.CodecConfig(1600, 1600, (in, out) -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
            out.put(in);
        }));
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, YouTubeServer.RATE, 1);
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
        byte[] wav = YouTubeServer.wav("seedTone440");
        // The first 44 bytes are the WAV header, so the track holds only the PCM samples. It is
        // registered under the same URL that the song's streamUri is checked against below.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(server.streamUrl("seedTone440")), format, Arrays.copyOfRange(wav, 44, wav.length));
        list.findViewById(R.id.action_menu_play).performClick();
        list.findViewById(R.id.action_play).performClick();
        waitFor(() -> PlayerServiceProxy.getPlayedMillis() > 0);
        assertSame(first, PlayerServiceProxy.getCurrentSong());
        assertEquals(TransportCommand.Play, PlayerServiceProxy.getPlayerStatus());
        assertEquals(server.streamUrl("seedTone440"), first.streamUri.toString());
        // Stops playback so the player thread does not run on into tearDown.
        PlayerServiceProxy.stopPlayer();
    }

    @Test
    @Config(shadows = {Mp4Muxer.class, OffsetExtractor.class})
    public void downloadStoresTheVideosSoundTaggedInTheMediaStore() throws Exception {
        service.getPendingFlags().add(Boolean.TRUE); // test only: the upgrade is bought
        service.setDeviceName("yt_dl_x");
        // Without a mounted state, the app would see no external storage to download into.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers a real MediaProvider under the "media" authority so the MediaStore query below
        // reaches it.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        YoutubeSongListActivity list = share("https://www.youtube.com/watch?v=seedTone523");
        waitFor(() -> list.getAdapter().getDataCount() == 1);
        RecyclerView rows = list.findViewById(R.id.recyclerView2);
        // Robolectric does not lay out the RecyclerView by itself, so without this measure and
        // layout there would be no child at position 0 to long-click.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        rows.getChildAt(0).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Item id 11 is looked up directly; the title assertion after it guards that the id still
        // means Download.
        MenuItem download = popup.getMenu().findItem(11);
        assertEquals("Download", download.getTitle().toString());
        // Calls the popup's listener directly, as tapping the item would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(download);
        // The single video is expected to queue exactly two download requests.
        downloads(2);

        Cursor c = list.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {"title", "artist", "_data", "is_pending"}, null, null, null);
        assertTrue(c.moveToFirst());
        // is_pending 0 means the app finished the entry and published it.
        assertEquals(Arrays.asList("Low Hum", "Seeder Sounds", 0),
                Arrays.asList(c.getString(0), c.getString(1), c.getInt(3)));
        File file = new File(c.getString(2));
        c.close();
        AudioFile audio = AudioFileIO.readMagic(file); // an MP4, stored under the name MediaStore gives audio/mpeg
        // The muxer writes a duration of frames over rate, so Low Hum's 4000 ms of samples read
        // back as 4 seconds.
        assertEquals(4, audio.getAudioHeader().getTrackLength());
        Tag tag = audio.getTag();
        assertEquals(Arrays.asList("Low Hum", "Seeder Sounds"), Arrays.asList(tag.getFirst(FieldKey.TITLE), tag.getFirst(FieldKey.ARTIST)));
        assertEquals(1, tag.getArtworkList().size());
    }

    /**
     * The device's download manager: fetches the app's requests to their files and reports each done. The
     * stream (YouTube's itag 18, an mp4 video) is a WAV here, so the host's media framework is told what the
     * device would read in it: a video whose audio track holds the WAV's samples.
     */
    private void downloads(int count) throws Exception {
        ShadowDownloadManager manager = shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
        waitFor(() -> manager.getRequestCount() == count);
        List<Long> ids = new ArrayList<>();
        // Scans request ids upward from 0, skipping ids that have no request, until count requests
        // have been found.
        for (long id = 0; ids.size() < count; id++) {
            DownloadManager.Request request = manager.getRequest(id);
            if (request == null) {
                continue;
            }
            ids.add(id);
            File file = new File(shadowOf(request).getDestination().getPath());
            // The destination folder may not exist yet, and Files.write does not create it.
            file.getParentFile().mkdirs();
            byte[] body;
            try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
                body = in.readAllBytes();
            }
            Files.write(file.toPath(), body);
            // Only bodies that start with RIFF and are longer than the 44-byte WAV header are
            // treated as the video stream. Any other body is written to disk as it came.
            if (body.length > 44 && new String(body, 0, 4).equals("RIFF")) {
                DataSource source = DataSource.toDataSource(file.getPath());
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
                // For 16-bit mono, the bitrate is 16 bits per sample times the sample rate.
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, String.valueOf(16 * YouTubeServer.RATE));
                // Data bytes over 2 bytes per sample give frames, and frames times 1000 over the
                // rate give milliseconds. For example, 8 × RATE data bytes give 4000 ms.
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf((body.length - 44) * 1000L / (2 * YouTubeServer.RATE)));
                MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, YouTubeServer.RATE, 1);
                // Registered under the downloaded file's path, so the app's extractor gets the raw
                // samples when it opens that file.
                ShadowMediaExtractor.addTrack(source, format, Arrays.copyOfRange(body, 44, body.length));
            }
        }
        // Completions are sent only after every file has been written. The looper is idled after
        // each broadcast so its receiver runs before the next one is sent.
        for (long id : ids) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The device's MediaExtractor puts a sample at the offset it is given (Robolectric's puts it at 0). */
    @Implements(MediaExtractor.class)
    public static class OffsetExtractor extends ShadowMediaExtractor {
        @Implementation
        @Override
        protected int readSampleData(ByteBuffer buffer, int offset) {
            // duplicate shares the bytes but has its own position, so the caller's buffer position
            // is left alone. The slice starts at offset, so the superclass writing at 0 lands at
            // offset in the caller's buffer.
            ByteBuffer at = buffer.duplicate();
            at.position(offset);
            return super.readSampleData(at.slice(), 0);
        }
    }

    /** The device's MediaMuxer for MPEG-4: one audio track, its samples in one chunk. */
    @Implements(MediaMuxer.class)
    public static class Mp4Muxer {
        private String path;
        private int rate;
        private final ByteArrayOutputStream samples = new ByteArrayOutputStream();

        @Implementation
        protected void __constructor__(String path, int format) {
            this.path = path;
        }

        @Implementation
        protected int addTrack(MediaFormat format) {
            // The sample rate becomes the time scale for mvhd and mdhd, and the rate field of the
            // mp4a entry.
            rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            // Only one track is supported, so its index is always 0.
            return 0;
        }

        @Implementation
        protected void start() {
        }

        @Implementation
        protected void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
            // Copies info.size bytes from info.offset through a duplicate, so the caller's buffer
            // position is not moved. The track argument is ignored.
            byte[] sample = new byte[info.size];
            ByteBuffer at = data.duplicate();
            at.position(info.offset);
            at.get(sample);
            samples.write(sample, 0, sample.length);
        }

        @Implementation
        protected void stop() throws IOException {
            byte[] ftyp = box("ftyp", "M4A ".getBytes(), ints(0), "M4A mp42isom".getBytes());
            // Two bytes per 16-bit mono sample, so frames is also the duration in units of the
            // rate time scale.
            int frames = samples.size() / 2;
            // One mono 16-bit sample entry; its esds names 1 channel and the average bitrate.
            byte[] esds = ByteBuffer.allocate(28).putInt(0).put(new byte[] {3, 22, 0, 1, 0, 4, 17, 0x40, 0x15, 0, 0, 0})
                    .putInt(16 * rate).putInt(16 * rate).put(new byte[] {5, 2, 0x10, 0x08}).array();
            // rate << 16 is the sample rate in the 16.16 fixed-point field of the mp4a entry.
            byte[] stsd = box("stsd", ints(0, 1), box("mp4a", ints(0, 1, 0, 0, 0x10010, 0, rate << 16), box("esds", esds)));
            byte[] moov = null;
            // stco must hold the file offset of the mdat payload. That offset comes after ftyp,
            // moov and mdat's 8-byte header, but moov's length is only known once it has been
            // built. The first pass uses 0 and the second uses the first pass's length. That
            // length does not change between passes, because the offset is always one 4-byte int.
            for (int pass = 0; pass < 2; pass++) {
                int offset = ftyp.length + (moov == null ? 0 : moov.length) + 8;
                moov = box("moov",
                        box("mvhd", ints(0, 0, 0, rate, frames, 0x10000, 0x1000000, 0, 0, 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000, 0, 0, 0, 0, 0, 0, 2)),
                        box("trak", box("mdia", box("mdhd", ints(0, 0, 0, rate, frames, 0x55C40000)),
                                box("minf", box("smhd", ints(0, 0)), box("stbl", stsd, box("stco", ints(0, 1, offset)))))));
            }
            // The write order ftyp, moov, mdat must match the offset computed above.
            try (FileOutputStream out = new FileOutputStream(path)) {
                out.write(ftyp);
                out.write(moov);
                out.write(box("mdat", samples.toByteArray()));
            }
        }

        @Implementation
        protected void release() {
        }

        private static byte[] ints(int... values) {
            // ByteBuffer writes big-endian by default, which is the byte order MP4 box fields use.
            ByteBuffer b = ByteBuffer.allocate(4 * values.length);
            for (int v : values) {
                b.putInt(v);
            }
            return b.array();
        }

        private static byte[] box(String type, byte[]... parts) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A box's size counts its own 8-byte header (size and type) plus all parts. For
            // example, box("mdat", 10 bytes) is 18 bytes long.
            int size = 8;
            for (byte[] part : parts) {
                size += part.length;
            }
            out.write(ints(size), 0, 4);
            out.write(type.getBytes(), 0, 4);
            for (byte[] part : parts) {
                out.write(part, 0, part.length);
            }
            return out.toByteArray();
        }
    }
}
