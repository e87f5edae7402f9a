/*
 * Robolectric tests of the radio station import. Each test starts CategoryTask as the directory
 * would, then pumps the main looper until the task and its child task end. After that it checks
 * the StationDatabase rows and how many ImportFinishedEvent posts arrived. The test instance
 * registers itself on the default EventBus, so onEvent counts finished imports. The
 * StationDatabase singleton is cleared before each test. The second test serves the
 * recent-stations endpoint from a loopback HttpServer whose address is passed through the
 * dirble.api system property.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import de.greenrobot.event.EventBus;
import player.state.ImportFinishedEvent;

@RunWith(RobolectricTestRunner.class)
public class StationImportTest {
    /**
     * Counts ImportFinishedEvent posts received while registered; the first test expects exactly
     * one.
     */
    private int finished;

    public void onEvent(ImportFinishedEvent event) {
        finished++;
    }

    @Before
    public void freshDatabase() {
        StationDatabase.instance = null;
    }

    @Test
    public void bundledStationsAreImported() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EventBus.getDefault().register(this);
        // as DirectoryFragment starts it; the bundled assets are read while MAX(id) < 60000
        CategoryTask task = new CategoryTask(activity);
        // No server is started for this base URL in this test, so the rows checked below come from
        // the bundled assets.
        task.execute("http://127.0.0.1:1/v2/categories");
        long end = System.currentTimeMillis() + 20000;
        // Polls every 20 ms for up to 20 s. The import counts as done only once the child task
        // exists and the task reports finished. Each round idles the main looper so the work
        // posted to it runs.
        while ((task.childTask == null || !task.isFinished()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle runs whatever the last round left queued on the main thread, before the
        // listener is removed and the count checked.
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.getDefault().unregister(this);
        assertEquals(1, finished);

        StationDatabase db = StationDatabase.getInstance(activity);
        assertEquals(5, db.countStations());
        // After the import MAX(id) is no longer below the 60000 threshold named above.
        assertTrue(db.getMaxStationId() >= 60000);
        // highest bitrate first; a stream with status 0 is passed over
        assertEquals("http://127.0.0.1:1/1203/high|128|Germany|Radio Sonnenschein", row(db, 1203));
        // row() joins stream URL, bitrate, country name and station name with |.
        assertEquals("http://127.0.0.1:1/4410/lq|96|United Kingdom|Thames Rock", row(db, 4410));
        // "Paris Pop" is linked to both Pop and Rock
        Cursor links = db.getReadableDatabase().rawQuery("SELECT categ_id FROM categ_stat WHERE stat_id = 2877 ORDER BY categ_id", null);
        assertEquals(2, links.getCount());
        links.close();

        // favourites outlive a new import, which clears the rest
        db.addFavorite(61234L);
        // The same id added twice still counts as one favourite.
        db.addFavorite(61234L);
        assertEquals(1, db.countFavorites());
        db.clearAll();
        assertEquals(0, db.countStations());
        // The favourite survives clearAll while every station row is gone.
        assertTrue(db.isFavorite(61234L));
        db.removeFavorite(61234L);
        assertFalse(db.isFavorite(61234L));
    }

    @Test
    public void aCheckForNewStationsFinishes() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StationDatabase db = StationDatabase.getInstance(activity);
        // Seeds station 61000, already above the 60000 threshold, so the bundled assets are not
        // the source here.
        db.getWritableDatabase().execSQL("INSERT INTO stations (id, name, country, country_iso, status, bitrate, streamurl) VALUES (?, ?, ?, ?, ?, ?, ?)",
                new Object[] {61000, "Known FM", "Germany", "DE", 1, 128, "http://127.0.0.1:1/known"});
        // the service's recently added stations: the newest one first, nothing after it
        String[] newest = {"[{\"id\":61000}]"};
        // Port 0 lets the system choose a free port; a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v2/stations/recent", exchange -> {
            // Only the first page, whose query ends in &offset=0, returns newest[0]; any later
            // page is an empty array. newest is a one-element array, so the lambda sees the
            // reassignment made further down.
            byte[] body = (exchange.getRequestURI().getQuery().endsWith("&offset=0") ? newest[0] : "[]").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // importFinished builds the categories URL from this property.
        System.setProperty("dirble.api", "http://127.0.0.1:" + server.getAddress().getPort());
        CategoryTask task = null;
        try {
            // The only listed recent station, 61000, is already stored, so this pass adds nothing
            // and must still finish.
            task = importFinished(activity);
            assertTrue(task.isFinished());
            // one new station: it is saved, and the empty page after it ends the update
            newest[0] = "[{\"id\":62000,\"name\":\"New FM\",\"country\":\"DE\",\"image\":{},\"categories\":[{\"id\":5}],"
                    + "\"streams\":[{\"stream\":\"http://127.0.0.1:1/new\",\"bitrate\":128,\"content_type\":\"audio/mpeg\",\"status\":1}]}]";
            task = importFinished(activity);
            assertTrue(task.isFinished());
            // The new station 62000 was saved and is now the highest id.
            assertEquals(62000, db.getMaxStationId());
        } finally {
            // Cancels a child task that may still run, and always clears the property and stops
            // the server, even when an assertion above fails.
            if (task != null && task.childTask != null) {
                ((AsyncTask) task.childTask).cancel(true);
            }
            System.clearProperty("dirble.api");
            server.stop(0);
        }
    }

    /** Runs the import as the directory starts it and waits up to 20 s for its end. */
    private static CategoryTask importFinished(Activity activity) throws InterruptedException {
        CategoryTask task = new CategoryTask(activity);
        task.execute(System.getProperty("dirble.api") + "/v2/categories");
        long end = System.currentTimeMillis() + 20000;
        // Sleeps before the first check so the AsyncTask can start. It stops once the AsyncTask
        // status is FINISHED and isFinished() is true, or after 20 s, and returns the task either
        // way so the caller's assertion decides.
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (!(task.getStatus() == AsyncTask.Status.FINISHED && task.isFinished()) && System.currentTimeMillis() < end);
        return task;
    }

    private static String row(StationDatabase db, int id) {
        Cursor c = db.getReadableDatabase().rawQuery("SELECT streamurl, bitrate, country, name FROM stations WHERE id = ?", new String[] {String.valueOf(id)});
        // The id must exist: on an empty result the getString calls would fail.
        c.moveToFirst();
        String row = c.getString(0) + "|" + c.getInt(1) + "|" + c.getString(2) + "|" + c.getString(3);
        c.close();
        return row;
    }
}
