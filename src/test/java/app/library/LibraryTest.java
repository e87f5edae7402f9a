/*
 * Robolectric end-to-end tests of the local music library. Each test writes tagged AIFF files into
 * a temporary folder and has the media content provider scan it. It then drives PlayerMainActivity
 * and SongListActivity through AppRunner and compares the row titles the RecyclerViews bind. setUp
 * and tearDown reset the library database singleton, the player service, its proxy and the sticky
 * EventBus events, so no test sees another test's state. Lists are measured and laid out by hand
 * before their rows are read.
 */
package app.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.providers.media.MediaProvider;
import com.norrirex.android.soundseeder.AppRunner;
import com.norrirex.android.soundseeder.player.PlayerService;
import com.norrirex.android.soundseeder.player.PlayerServiceProxy;
import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.model.Song;
import com.norrirex.android.soundseeder.player.ui.PlayerMainActivity;
import com.norrirex.android.soundseeder.player.ui.SongListActivity;

import de.greenrobot.event.EventBus;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.library.ui.AlbumFragment;
import app.library.ui.PlaylistFragment;
import app.media.PlaybackQueue;
import app.ui.fragment.LibraryFragment;

/**
 * The library tabs and the song list on a folder of four tagged songs (two albums by two
 * artists) that the MediaStore stand-in indexes, opened from the app's main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * JUnit creates a new folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServiceController<PlayerService> controller;
    private PlayerService service;

    @Before
    public void setUp() {
        // Clears the library database singleton so this test's scan is read, not the previous
        // test's.
        MediaLibraryDb.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        // Stores showIntro=false before any activity starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showIntro", false).apply();
        // installHost hands back the controller of the PlayerService; its instance is kept for
        // reading the play queue.
        controller = AppRunner.installHost();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Ends the activities first, then destroys the service they may still use, then clears the
        // static proxy and sticky events.
        AppRunner.endActivities();
        controller.destroy();
        PlayerServiceProxy.service = null;
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** A short silent AIFF file with the given tags. */
    private void song(String file, String title, String artist, String album, int track) throws Exception {
        // file may hold a subfolder, as in Live/a.aiff; that folder must exist already.
        File f = new File(folder.getRoot(), file);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("FORM");
        // The FORM size counts everything after it: 4 for the AIFF type, 26 for the COMM chunk (8
        // header plus 18 body), 16 for the SSND header with its offset and block-size fields, plus
        // 1600 sample bytes.
        out.writeInt(4 + 26 + 16 + 1600);
        out.writeBytes("AIFFCOMM");
        out.writeInt(18);
        // Mono, 800 sample frames of 16 bits: 800 × 2 = 1600 bytes of audio, 0.1 s at 8000 Hz.
        out.writeShort(1);
        out.writeInt(800);
        out.writeShort(16);
        out.writeShort(0x400B); // 8000 Hz, 80-bit extended
        out.writeLong(8000L << 51);
        out.writeBytes("SSND");
        // SSND size is 8 for offset and block size plus 1600 sample bytes; all of them are written
        // as zeros, so the song is silent.
        out.writeInt(8 + 1600);
        out.write(new byte[8 + 1600]);
        try (FileOutputStream fos = new FileOutputStream(f)) {
            fos.write(bytes.toByteArray());
        }
        // jaudiotagger reads the file back, creates its default tag if none exists, and commit
        // writes the four fields into the file on disk.
        AudioFile audio = AudioFileIO.read(f);
        Tag tag = audio.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.TITLE, title);
        tag.setField(FieldKey.ARTIST, artist);
        tag.setField(FieldKey.ALBUM, album);
        tag.setField(FieldKey.TRACK, String.valueOf(track));
        audio.commit();
    }

    private void library(boolean withSongs) throws Exception {
        // With withSongs false the folder is still scanned, so it indexes whatever the test wrote
        // there, or nothing.
        if (withSongs) {
            // Written out of track order: in Morning, a.aiff is track 2 and b.aiff track 1, so the
            // album list must sort by track.
            song("a.aiff", "Second Light", "Ann", "Morning", 2);
            song("b.aiff", "First Light", "Ann", "Morning", 1);
            song("c.aiff", "Night Drive", "Bob", "Evening", 1);
            song("d.aiff", "Late Show", "Bob", "Evening", 2);
        }
        Robolectric.setupContentProvider(MediaProvider.class, "media").scan(folder.getRoot());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's time pass (the rescan starts 300 ms after the library opens) until the test holds. */
    private static void waitFor(BooleanSupplier test) throws InterruptedException {
        // At most 200 rounds of 10 ms real sleep plus 100 ms of looper time, about 20 s of looper
        // time. It returns quietly when the condition never holds, and the caller's assertion then
        // reports it.
        for (int i = 0; i < 200 && !test.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static RecyclerView laidOut(View root, int id) {
        RecyclerView list = root.findViewById(id);
        // Measuring and laying out at a fixed 1080×1920 makes the RecyclerView bind the rows that
        // fit. titles reads only these bound children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's title is read from its R.id.subtitle view.
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.subtitle)).getText().toString());
        }
        return titles;
    }

    private static <T extends Fragment> T tab(LibraryFragment library, Class<T> type) {
        // Returns the first child fragment of the given class among the library's tabs. If none
        // matches, it throws an AssertionError naming the class.
        for (Fragment f : library.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    private static SongListActivity open(PlayerMainActivity main, View row) {
        // Robolectric records the intent this click starts. The SongListActivity is then built
        // from that intent and started through AppRunner.
        row.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        SongListActivity songs = AppRunner.start(Robolectric.buildActivity(SongListActivity.class, intent)).get();
        idle();
        return songs;
    }

    private PlayerMainActivity showLibrary() {
        ActivityController<PlayerMainActivity> main = AppRunner.start(Robolectric.buildActivity(PlayerMainActivity.class));
        idle();
        // Delivers the SHOW_LOCALPLAYLISTS action to the running main activity as a new intent,
        // which brings up the library.
        main.newIntent(new Intent("com.soundseeder.intent.action.SHOW_LOCALPLAYLISTS"));
        idle();
        return main.get();
    }

    @Test
    public void browseSearchOpenAnAlbumPlayItAndKeepAFavourite() throws Exception {
        library(true);
        PlayerMainActivity main = showLibrary();
        // The library is the fragment tagged maincontentfragment.
        LibraryFragment library = (LibraryFragment) main.getSupportFragmentManager().findFragmentByTag("maincontentfragment");
        AlbumFragment albums = tab(library, AlbumFragment.class);
        // The scan runs in the background, so the test waits until the album adapter holds data.
        waitFor(() -> albums.adapter.getDataCount() > 0);
        // Albums come in name order: Evening before Morning, although Morning's files were written
        // first.
        assertEquals(List.of("Evening", "Morning"), titles(laidOut(albums.getView(), R.id.recyclerView)));

        // The toolbar's Search item searches the library.
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery("morn", false);
        // "morn" matches only the Morning album, so only one row is bound after layout.
        RecyclerView list = laidOut(albums.getView(), R.id.recyclerView);
        assertEquals(List.of("Morning"), titles(list));

        // The album's songs in track order; play all replaces the queue with them.
        SongListActivity songs = open(main, list.getChildAt(0));
        RecyclerView songList = laidOut(songs.findViewById(R.id.recyclerView2), R.id.recyclerView2);
        // First Light is track 1 (b.aiff), so it comes first although a.aiff holds Second Light.
        assertEquals(List.of("First Light", "Second Light"), titles(songList));
        // Two clicks: action_menu_play, then action_play, which replaces the queue.
        songs.findViewById(R.id.action_menu_play).performClick();
        songs.findViewById(R.id.action_play).performClick();
        List<String> queued = new ArrayList<>();
        // The queue is read straight from the PlaybackQueue of the service set up before the test.
        for (Object song : PlaybackQueue.getInstance(service).getSongs()) {
            queued.add(((Song) song).title);
        }
        assertEquals(List.of("First Light", "Second Light"), queued);

        // A favourite song shows in the built-in playlist 11120.
        songList.getChildAt(1).performLongClick();
        // Chooses the add-favourite entry from the menu the long press opened.
        AppRunner.choose(songs.getString(R.string.add_favorite));
        // An empty query clears the "morn" search before the playlist tab is read.
        library.queryListener.onQueryTextChange("");
        PlaylistFragment playlists = tab(library, PlaylistFragment.class);
        RecyclerView playlistRows = laidOut(playlists.getView(), R.id.recyclerView);
        // The first playlist row is the built-in playlist, titled with
        // browser_radio_playlist_title.
        assertEquals(songs.getString(R.string.browser_radio_playlist_title), titles(playlistRows).get(0));
        SongListActivity favourites = open(main, playlistRows.getChildAt(0));
        // Only Second Light, the long-pressed row at index 1, is a favourite.
        assertEquals(List.of("Second Light"), titles(laidOut(favourites.findViewById(R.id.recyclerView2), R.id.recyclerView2)));
    }

    @Test
    public void aFolderListsOnlyItsOwnSongs() throws Exception {
        // Live Extra starts with the same name, and the expected list holds only Opening, so songs
        // of a folder whose path merely begins with Live must not appear.
        File live = folder.newFolder("Live");
        folder.newFolder("Live Extra");
        song("Live/a.aiff", "Opening", "Ann", "Stage", 1);
        song("Live Extra/b.aiff", "Encore", "Ann", "Stage", 2);
        library(false);
        // The folder list is opened directly, with the playlist type, title and path as intent
        // extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongListActivity.class)
                .putExtra("playlistType", "folder").putExtra("title", "Live").putExtra("folderPath", live.getPath());
        ActivityController<SongListActivity> controller = AppRunner.start(Robolectric.buildActivity(SongListActivity.class, intent));
        SongListActivity songs = controller.get();
        waitFor(() -> songs.getAdapter().getDataCount() > 0);
        assertEquals(List.of("Opening"), titles(laidOut(songs.findViewById(R.id.recyclerView2), R.id.recyclerView2)));

        // Another folder given to the open list is what its saved state keeps.
        controller.newIntent(new Intent(intent).putExtra("title", "Live Extra").putExtra("folderPath", live.getPath() + " Extra"));
        // The new intent names Live Extra; the test waits until its list shows Encore.
        waitFor(() -> titles(laidOut(songs.findViewById(R.id.recyclerView2), R.id.recyclerView2)).equals(List.of("Encore")));
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // The saved state holds the title from the second intent, not the first.
        assertEquals("Live Extra", saved.getString("title"));
    }

    @Test
    public void anEmptyLibraryShowsTheEmptyText() throws Exception {
        // The scan finds no songs, so the album tab has no rows.
        library(false);
        LibraryFragment library = (LibraryFragment) showLibrary().getSupportFragmentManager().findFragmentByTag("maincontentfragment");
        TextView empty = tab(library, AlbumFragment.class).getView().findViewById(R.id.empty_list_tv);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No songs found", empty.getText().toString());
    }

    @Test
    public void aPlaylistFileOpenedFromOutsideListsItsEntries() throws Exception {
        library(true);
        // The playlist sits in the folder root, next to a.aiff. a.aiff is named relatively, c.aiff
        // by absolute path, and missing.aiff by a name with no file behind it.
        File m3u = folder.newFile("mix.m3u");
        Files.write(m3u.toPath(), List.of("#EXTM3U", "#EXTINF:1,Ann - Second Light", "a.aiff", "missing.aiff",
                "#EXTINF:1,Bob - Night Drive", new File(folder.getRoot(), "c.aiff").getPath()));
        // Opening the file with ACTION_VIEW makes the main activity start SongListActivity. That
        // activity is built next from the recorded intent.
        PlayerMainActivity main = AppRunner.start(Robolectric.buildActivity(PlayerMainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(m3u)))).get();
        idle();
        SongListActivity songs = AppRunner.start(Robolectric.buildActivity(SongListActivity.class, shadowOf(main).getNextStartedActivity())).get();
        waitFor(() -> songs.getAdapter().getDataCount() > 0);
        // Titles come from the #EXTINF display text, not the file tags. missing.aiff has neither a
        // file nor an #EXTINF line and yields no row.
        assertEquals(List.of("Ann - Second Light", "Bob - Night Drive"),
                titles(laidOut(songs.findViewById(R.id.recyclerView2), R.id.recyclerView2)));
    }
}
