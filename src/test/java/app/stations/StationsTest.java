/*
 * UI tests that start at the launcher's main screen and open the radio section. Setup clears the
 * static StationDatabase, turns off the intro, mounts external storage, installs the host
 * PlayerService, starts a RadioServer and collects every AudioTrack write. The RadioDevice shadows
 * in @Config make MediaExtractor and MediaMetadataRetriever read that server's WAV over HTTP.
 * Helpers lay RecyclerViews out at a fixed 1080×1920 so their rows exist, read row titles by view
 * id, and poll with waitFor while running the main looper, because directory data and streams
 * arrive on other threads.
 */
package app.stations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.norrirex.android.soundseeder.AppRunner;
import com.norrirex.android.soundseeder.player.PlayerService;
import com.norrirex.android.soundseeder.player.PlayerServiceProxy;
import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.ui.PlayerMainActivity;

import de.greenrobot.event.EventBus;
import radioserver.RadioServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.database.StationDatabase;
import app.ui.fragment.DirectoryFragment;

/**
 * From the app's start (navigation, radio): the directory after the bundled import,
 * a category's stations, search, and custom stations played from the radio stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RadioDevice.Extractor.class, RadioDevice.Retriever.class})
public class StationsTest {
    // The PlayerService that AppRunner installs for the activities; it is destroyed in tearDown.
    private ServiceController<PlayerService> host;
    private RadioServer radio;
    // Reset before each station is played, so its size counts that stream alone.
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.writeBytes(data);

    @Before
    public void setUp() throws Exception {
        // Clearing the static instance makes this test open its database afresh instead of reusing
        // one from an earlier test.
        StationDatabase.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        // Stored before any activity starts, so the first launch reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showIntro", false).apply();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = AppRunner.installHost();
        radio = new RadioServer();
        // Added last, once the server is up.
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        // Activities end first, then the listener, the server and the host; after that the static
        // proxy reference and sticky events are cleared so the next test starts without them.
        AppRunner.endActivities();
        ShadowAudioTrack.removeAudioDataListener(listener);
        radio.close();
        host.destroy();
        // Static, so it is nulled here rather than left pointing at the destroyed service.
        PlayerServiceProxy.service = null;
        EventBus.getDefault().removeAllStickyEvents();
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 500 polls of 10 ms each, running posted main-thread work every time. The final
        // assertion carries `what` so a failure names the step.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** The main screen as the launcher opens it, then navigation's radio entry. */
    private static PlayerMainActivity openRadio() throws InterruptedException {
        // ACTION_MAIN, as the launcher starts the app.
        PlayerMainActivity main = AppRunner.start(Robolectric.buildActivity(PlayerMainActivity.class, new Intent(Intent.ACTION_MAIN))).get();
        // The navigation list has no child rows until it has been measured and laid out.
        RecyclerView navigation = laidOut(main.findViewById(R.id.navigation_list));
        // Clicks the row whose title is the radio entry. If no title matched, indexOf would return
        // -1 and getChildAt would return null.
        navigation.getChildAt(titles(navigation, R.id.section_title).indexOf(main.getString(R.string.nav_radio))).performClick();
        waitFor("directory", () -> shown(main) instanceof DirectoryFragment);
        return main;
    }

    private static Fragment shown(PlayerMainActivity main) {
        return main.getSupportFragmentManager().findFragmentByTag("maincontentfragment");
    }

    private static RecyclerView laidOut(RecyclerView list) {
        // No item animator, so added rows show at once. The exact 1080×1920 measure creates
        // children only for rows that fit in that area.
        list.setItemAnimator(null);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static List<String> titles(RecyclerView list, int id) {
        List<String> titles = new ArrayList<>();
        // The list is laid out again before each count, so rows that arrived in between are
        // included.
        for (int i = 0; i < laidOut(list).getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return titles;
    }

    private static RecyclerView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.recyclerView);
    }

    private static <T extends Fragment> T tab(DirectoryFragment directory, Class<T> type) {
        // Returns the first child fragment of the given type, or throws an AssertionError naming
        // that type.
        for (Fragment f : directory.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    @Test
    public void importedDirectoryListsCategoriesTheirStationsAndFindsByName() throws Exception {
        PlayerMainActivity main = openRadio();
        DirectoryFragment directory = (DirectoryFragment) shown(main);
        // The database is empty: the directory offers the import of the bundled stations.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // categoriesTask is null until the import starts it, so both null and unfinished keep the
        // wait going.
        waitFor("import", () -> directory.categoriesTask != null && directory.categoriesTask.isFinished());
        RecyclerView categories = list(tab(directory, CategoryListFragment.class));
        // Four rows: the "all" entry plus three categories.
        waitFor("categories", () -> titles(categories, R.id.subtitle).size() == 4);
        assertEquals(List.of(main.getString(R.string.category_all), "Jazz", "Pop", "Rock"), titles(categories, R.id.subtitle));
        assertEquals(List.of("France", "Germany", "United Kingdom", "United States"), titles(list(tab(directory, CountryListFragment.class)), R.id.subtitle));
        assertEquals(5, laidOut(list(tab(directory, AlphabeticListFragment.class))).getChildCount()); // B, C, P, R, T

        // Row 2 is Pop, after the "all" entry and Jazz.
        categories.getChildAt(2).performClick();
        // Waits until the station list is shown and both of its rows have arrived.
        waitFor("Pop's stations", () -> shown(main) instanceof StationListFragment && titles(list(shown(main)), R.id.subtitle).size() == 2);
        assertEquals(List.of("Paris Pop", "Radio Sonnenschein"), titles(list(shown(main)), R.id.subtitle));
        assertEquals("Pop", main.getTitle().toString());

        // search in the sub-list: every word must be in the name or the country; a query typed
        // on before the previous one's stations arrive lists only its own
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // false sets the text without submitting it. The second query replaces the first before
        // the first one's results are in.
        search.setQuery("paris", false);
        search.setQuery("sonnen", false);
        // Only "Radio Sonnenschein" matches "sonnen", so any row left over from "paris" would
        // break the equality.
        waitFor("search", () -> titles(list(shown(main)), R.id.subtitle).equals(List.of("Radio Sonnenschein")));
    }

    @Test
    public void customStationsAreAddedPlayedAndDeleted() throws Exception {
        // a custom station saved before, given as a .pls
        File saved = new File(RuntimeEnvironment.getApplication().getDataDir(), "custom_stations.json");
        // One saved record, written before the screen opens so the list loads it. Its fifth
        // element is the .pls URL on the radio server and its seventh is the title "Playlist FM".
        Files.writeString(saved.toPath(), "[[null,\"\",\"Internet radio\",0,\"" + radio.url("/station.pls") + "\",null,\"Playlist FM\",\"\",\"\",false]]");
        PlayerMainActivity main = openRadio();
        DirectoryFragment directory = (DirectoryFragment) shown(main);
        // The database is empty, so the import offer appears; this test dismisses it and uses only
        // custom stations.
        ShadowDialog.getLatestDialog().dismiss();
        StationListFragment favourites = tab(directory, StationListFragment.class);

        // add: Discover reads the stream's type and its ICY title
        shadowOf(main).clickMenuItem(R.id.sync);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.station_title_edit)).setText("Loopback FM");
        ((EditText) dialog.findViewById(R.id.station_url_edit)).setText(radio.url("/stream"));
        // The neutral button starts discovery, which reads the MIME type through the retriever
        // shadow and the title from the stream.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TextView streamTitle = dialog.findViewById(R.id.station_title);
        // getText returns a CharSequence, so contentEquals compares text rather than identity.
        waitFor("ICY title", () -> RadioServer.TITLE.contentEquals(streamTitle.getText()));
        assertEquals("audio/wav", ((TextView) dialog.findViewById(R.id.station_mime_type)).getText().toString());

        // free state: saving is refused with the premium prompt; paid (set by the test), it is saved
        View save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        save.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The upgrade prompt is shown and the add dialog stays open, so nothing was saved.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("UpgradeDialog") != null);
        assertTrue(dialog.isShowing());
        // Adding Boolean.TRUE to the host's pending flags is how the test marks the app as paid;
        // the same save button is then clicked again.
        host.get().getPendingFlags().add(Boolean.TRUE);
        save.performClick();
        assertFalse(dialog.isShowing());
        RecyclerView stations = list(favourites);
        // The saved station comes first, the new one after it.
        assertEquals(List.of("Playlist FM", "Loopback FM"), titles(stations, R.id.subtitle));

        // play: the stream comes from the stand-in, directly and through the .pls
        for (int row = 1; row >= 0; row--) {
            played.reset();
            stations.getChildAt(row).performClick();
            // Picks the play entry from the menu the row click opens.
            AppRunner.choose(main.getString(R.string.play));
            // Waits until exactly the server's PCM length has been played, then compares the
            // bytes.
            waitFor("stream played", () -> played.size() == radio.pcm.length);
            assertArrayEquals(radio.pcm, played.toByteArray());
        }

        // delete: gone from the list and from the saved stations
        stations.getChildAt(1).performClick();
        AppRunner.choose(main.getString(R.string.action_delete));
        assertEquals(List.of("Playlist FM"), titles(stations, R.id.subtitle));
        // The saved file is rewritten without the deleted station.
        assertFalse(Files.readString(saved.toPath()).contains("Loopback FM"));
    }
}

