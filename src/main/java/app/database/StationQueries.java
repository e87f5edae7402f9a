/*
 * Reads radio stations, categories and countries from the station database, and custom station
 * lists from JSON files, turning the results into model objects. Each query method builds SQL text
 * from a base condition plus one clause per whitespace-separated filter keyword, with single
 * quotes doubled, and returns an open cursor. The load methods and readSongs walk that cursor and
 * close it. Three background tasks run a station query off the UI thread and publish the rows in
 * batches of up to 200. Every station query must keep the same eight-column SELECT order, because
 * readSongs reads its columns by position.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import app.listeners.SongBatchListener;
import app.streaming.DeviceUtils;

import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.dirble.models.Country;
import com.norrirex.android.soundseeder.player.dirble.models.v2.Category;
import com.norrirex.android.soundseeder.player.model.Song;
import com.norrirex.android.soundseeder.player.model.StreamedSong;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Declared abstract and holds only static members and nested task types, so callers use it without
 * an instance.
 */
public abstract class StationQueries {

    /**
     * Category id for "All" option
     */
    public static final Long allCategoryId = -1L;

    /**
     * Passing a null callback makes readSongs return every matching favorite in one list, and
     * readSongs closes the cursor itself.
     */
    public static List<StreamedSong> loadFavoriteStations(Context context, String filter) {
        Cursor cursor = queryFavoriteStations(context, filter);
        return readSongs(cursor, null);
    }

    public static List<StreamedSong> loadCustomStations(Context context, String filter) {
        List<StreamedSong> customSongs = new ArrayList<>();
        // Without mounted external storage the method returns an empty list before either file is
        // read, including the file in the app data directory.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return customSongs;
        }
        File musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        String folderPath = musicDir.getAbsolutePath() + File.separator + "SoundSeeder" + File.separator;
        File soundseederDir = new File(folderPath);
        // Creates the folder and any missing parents. The result is not checked, and a missing
        // file is handled by the catch below.
        soundseederDir.mkdirs();
        File file = new File(soundseederDir, "custom_stations.json");
        Uri fileUri = Uri.fromFile(file);
        try {
            // The file text is parsed as a JSON array whose entries are arrays, and
            // Song.fromJsonFull decodes each entry. If the whole file fails to parse, this file is
            // skipped; if one entry fails, only that entry is skipped.
            String source = DeviceUtils.readStream(context.getContentResolver().openInputStream(fileUri), false);
            if (source != null) {
                JSONArray songsArray = null;
                try {
                    songsArray = new JSONArray(source);
                } catch (JSONException ignored) {
                }
                if (songsArray != null) {
                    for (int i = 0; i < songsArray.length(); i++) {
                        try {
                            JSONArray songValues = songsArray.getJSONArray(i);
                            StreamedSong song = (StreamedSong) Song.fromJsonFull(songValues);
                            customSongs.add(song);
                        } catch (JSONException ignored) {
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file is only logged at debug level, and loading continues with the second
            // location.
            Log.d("LoadFile", e.getMessage());
        }
        // The same file name is then read from the app data directory, which is where
        // saveCustomStations writes. Its stations are appended after those from the public folder
        // and nothing is de-duplicated, so a station present in both files appears twice.
        File dataDir = context.getDataDir();
        File dataFile = new File(dataDir, "custom_stations.json");
        Uri dataFileUri = Uri.fromFile(dataFile);
        try {
            String source = DeviceUtils.readStream(context.getContentResolver().openInputStream(dataFileUri), false);
            if (source != null) {
                JSONArray songsArray = null;
                try {
                    songsArray = new JSONArray(source);
                } catch (JSONException ignored) {
                }
                if (songsArray != null) {
                    for (int i = 0; i < songsArray.length(); i++) {
                        try {
                            JSONArray songValues = songsArray.getJSONArray(i);
                            StreamedSong song = (StreamedSong) Song.fromJsonFull(songValues);
                            customSongs.add(song);
                        } catch (JSONException ignored) {
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            Log.d("LoadFile", e.getMessage());
        }
        return customSongs;
    }

    public static void saveCustomStations(Context context, List<StreamedSong> stations) {
        // Each station becomes one inner array via toJsonFull, the format that loadCustomStations
        // parses back with fromJsonFull.
        JSONArray songsArray = new JSONArray();
        for (StreamedSong song : stations) {
            songsArray.put(song.toJsonFull());
        }
        // Writing happens only while external storage is mounted, and the target is the
        // data-directory file that loadCustomStations reads second; otherwise nothing is written.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dataDir = context.getDataDir();
            DeviceUtils.saveToFile(context, songsArray.toString(), dataDir, "custom_stations.json");
        }
    }

    public static List<Category> loadCategories(Context context, String Filter) {
        ArrayList<Category> result = new ArrayList();
        // title of the "All" category
        String categoryAll = context.getString(R.string.category_all);
        // The synthetic "All" entry is kept when the filter is empty or the localized title
        // contains the filter, ignoring case; for example, filter "al" keeps a title "All". It
        // gets id -1, which queryStationsByCategory treats as "no category restriction".
        if (TextUtils.isEmpty(Filter) || categoryAll.toLowerCase().contains(Filter.toLowerCase())) {
            Category categoryOne = new Category();
            categoryOne.setId(allCategoryId);
            categoryOne.setTitle(categoryAll);
            result.add(categoryOne);
        }
        // Column 0 is the category id and column 1 its name, matching the order queryCategories
        // requests. The rows follow SQL name order and come after the "All" entry.
        Cursor cursor = queryCategories(context, Filter);
        if ((cursor != null) && (cursor.moveToFirst())) {
            do {
                Long id = cursor.getLong(0);
                if (id != null) {
                    String name = cursor.getString(1);
                    Category category = new Category();
                    category.setId(id);
                    category.setTitle(name);
                    result.add(category);
                }
            } while (cursor.moveToNext());
        }
        // Closed here whether or not any row was read, since moveToFirst is false for an empty
        // result.
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    public static List<Country> loadCountries(Context context, String Filter) {
        ArrayList<Country> result = new ArrayList();
        Cursor cursor = queryCountries(context, Filter);
        if ((cursor != null) && (cursor.moveToFirst())) {
            do {
                String code = cursor.getString(0);
                // Rows with a null ISO code are skipped entirely.
                if (code != null) {
                    String name = cursor.getString(1);
                    Country country = new Country();
                    country.setId(code);
                    country.setName(name);
                    // Flag drawables are looked up by name at runtime: code "DE" becomes
                    // "flag_de". getIdentifier returns 0 when no drawable has that name.
                    String flag = "flag_" + code.toLowerCase();
                    int resourceId = context.getResources().getIdentifier(flag, "drawable", context.getPackageName());
                    if (resourceId == 0) {
                        // fallback drawable when no flag exists for the country
                        resourceId = R.drawable.flag_placeholder;
                    }
                    country.setFlagResId(resourceId);
                    result.add(country);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    public static List<String> loadFirstLetters(Context context, String Filter) {
        ArrayList<String> result = new ArrayList();
        ArrayList<String> nonLetters = new ArrayList();
        // This query ignores the filter; the filter is applied below in Java instead.
        Cursor cursor = queryFirstLetters(context);
        if ((cursor != null) && (cursor.moveToFirst())) {
            do {
                String letter = cursor.getString(0);
                // Empty values are dropped. A non-empty filter keeps only the entries equal to it
                // when case is ignored.
                if (!TextUtils.isEmpty(letter) && ((TextUtils.isEmpty(Filter)) || (letter.equalsIgnoreCase(Filter)))) {
                    // Entries starting with a letter or digit go into the main list, and all
                    // others are appended after it, each group keeping database order. For
                    // example, rows "#", "9", "A" come out as "9", "A", "#".
                    if (Character.isLetterOrDigit(letter.toCharArray()[0])) {
                        result.add(letter);
                    } else {
                        nonLetters.add(letter);
                    }
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        result.addAll(nonLetters);
        return result;
    }

    public static Cursor queryFirstLetters(Context context) {
        StationDatabase handler = StationDatabase.getInstance(context);
        // Takes the first character of each station name, upper-cased by SQLite, one row per
        // distinct value. NOCASE makes the sort ignore ASCII case.
        String commandLine = "SELECT DISTINCT upper(substr(name,1,1)) " +
                "AS firstLetter " +
                "FROM stations " +
                "ORDER BY firstLetter COLLATE NOCASE ASC";
        Cursor cursor = handler.getReadableDatabase().rawQuery(commandLine, null);
        return cursor;
    }

    public static Cursor queryCountries(Context context, String filter) {
        // Countries are listed only from stations with a non-empty name. Every keyword must appear
        // in the country name: filter "new zea" gives country LIKE '%new%' AND country LIKE
        // '%zea%'.
        StringBuilder conditions = new StringBuilder("name != ''");
        if ((filter != null) && (filter.trim().length() > 0)) {
            // Doubling single quotes keeps an apostrophe in a keyword, as in "d'ivoire", inside
            // the quoted LIKE pattern instead of ending it.
            String safeFilter = filter.replace("'", "''");
            String[] keywords = safeFilter.split("\\s+");
            for (String keyword : keywords) {
                conditions.append(" AND ")
                        .append("country")
                        .append(" LIKE '%")
                        .append(keyword)
                        .append("%'");
            }
        }
        StationDatabase handler = StationDatabase.getInstance(context);
        // The distinct flag collapses all stations of one country into a single row of ISO code
        // and country name, sorted by country name.
        Cursor cursor = handler.getReadableDatabase().query(true,
                "stations",
                new String[] {"country_iso", "country"},
                conditions.toString(), null, null, null,
                "country", null);
        return cursor;
    }

    public static Cursor queryCategories(Context context, String filter) {
        // Uses the same keyword scheme as queryCountries, matched against the category name, so
        // every keyword must occur in it.
        StringBuilder conditions = new StringBuilder("name" + " != ''");
        if ((filter != null) && (filter.trim().length() > 0)) {
            String safeFilter = filter.replace("'", "''");
            String[] keywords = safeFilter.split("\\s+");
            for (String keyword : keywords) {
                conditions.append(" AND ")
                        .append("name")
                        .append(" LIKE '%")
                        .append(keyword)
                        .append("%'");
            }
        }
        StationDatabase handler = StationDatabase.getInstance(context);
        Cursor cursor = handler.getReadableDatabase().query("categories",
                new String[] {"id", "name"},
                conditions.toString(), null, null, null,
                "name");
        return cursor;
    }

    /**
     * Runs the country query on a background thread, and execute must get the country ISO code and
     * then the filter. Each batch from readSongs is passed to publishProgress, which AsyncTask
     * delivers to onProgressUpdate on the UI thread. The lastBatch flag is not passed along, and
     * the task result is always null.
     */
    public abstract static class CountryStationsTask extends AsyncTask<String, List<StreamedSong>, Void> {

        public final Context context;

        public CountryStationsTask(Context context) {
            this.context = context;
        }

        @Override
        public Void doInBackground(String... params) {
            SongBatchListener callback = new SongBatchListener() {

                @Override
                public void onBatch(List<StreamedSong> songChunk, boolean lastBatch) {
                    CountryStationsTask.this.publishProgress(new List[] {songChunk});
                }
            };
            // Fewer than two parameters makes these lookups throw ArrayIndexOutOfBoundsException.
            String country = params[0];
            String Filter = params[1];
            Cursor cursor = findStationsByCountry(context, country, Filter);
            readSongsInBatches(cursor, callback);
            return null;
        }
    }

    /**
     * Works like CountryStationsTask, but params[0] is a category id as text; "-1" lists stations
     * of all categories.
     */
    public abstract static class CategoryStationsTask extends AsyncTask<String, List<StreamedSong>, Void> {

        public final Context context;

        public CategoryStationsTask(Context context) {
            this.context = context;
        }

        @Override
        public Void doInBackground(String... params) {
            SongBatchListener callback = new SongBatchListener() {

                @Override
                public void onBatch(List<StreamedSong> songChunk, boolean lastBatch) {
                    CategoryStationsTask.this.publishProgress(new List[] {songChunk});
                }
            };
            String category = params[0];
            String Filter = params[1];
            Cursor cursor = findStationsByCategory(context, category, Filter);
            readSongsInBatches(cursor, callback);
            return null;
        }
    }

    /**
     * Works like the other tasks, with params[0] as a name prefix and params[1] as the filter.
     */
    public abstract static class NameStationsTask extends AsyncTask<String, List<StreamedSong>, Void> {

        public final Context context;

        public NameStationsTask(Context context) {
            this.context = context;
        }

        @Override
        public Void doInBackground(String... params) {
            SongBatchListener callback = new SongBatchListener() {

                @Override
                public synchronized void onBatch(List<StreamedSong> songChunk, boolean lastBatch) {
                    NameStationsTask.this.publishProgress(new List[] {songChunk});
                }
            };
            String name = params[0];
            String Filter = params[1];
            Cursor cursor = findStationsByName(context, name, Filter);
            readSongsInBatches(cursor, callback);
            return null;
        }
    }

    /**
     * Query for stations by country ISO code
     *
     * @return cursor to operate
     */
    public static Cursor queryStationsByCountry(Context context, String countryIso, String filter) {
        StringBuilder conditions = new StringBuilder("stat.")
                .append("country_iso")
                .append(" = '")
                .append(countryIso == null ? null : countryIso.replace("'", "''")).append("'");
        // Each keyword must match either the country or the station name. With filter "jazz fm",
        // both "jazz" and "fm" must appear, each in one of the two columns.
        if ((filter != null) && (filter.trim().length() > 0)) {
            String safeFilter = filter.replace("'", "''");
            String[] keywords = safeFilter.split("\\s+");
            for (String keyword : keywords) {
                conditions.append(" AND (")
                        .append("country")
                        .append(" LIKE '%")
                        .append(keyword)
                        .append("%' OR ")
                        .append("name")
                        .append(" LIKE '%")
                        .append(keyword)
                        .append("%')");
            }
        }
        String order = "ORDER BY " + "name" + " COLLATE NOCASE ASC";
        // readSongs reads these eight columns by position: 0 id, 1 name, 2 country, 3 stream URL,
        // 4 bitrate, 5 website, 6 image, 7 status. Reordering them here or in the other station
        // queries changes what each song field receives.
        String commandLine = "SELECT "
                + "stat." + "id" + ", "
                + "stat." + "name" + ", "
                + "stat." + "country" + ", "
                + "stat." + "streamurl" + ", "
                + "stat." + "bitrate" + ", "
                + "stat." + "website" + ", "
                + "stat." + "image" + ", "
                + "stat." + "status" + " "
                + "FROM "
                + "stations" + " stat "
                + "WHERE " + conditions + " " + order;
        StationDatabase handler = StationDatabase.getInstance(context);
        Cursor cursor = handler.getReadableDatabase().rawQuery(commandLine, null);
        return cursor;
    }

    /**
     * Query for stations whose name starts with the given prefix
     *
     * @return cursor to operate
     */
    public static Cursor queryStationsByName(Context context, String name, String filter) {
        // Matches only names that start with the text: "radio" becomes name LIKE 'radio%'. A null
        // name throws NullPointerException here.
        name = name.replace("'", "''");
        StringBuilder conditions = new StringBuilder("stat.")
                .append("name")
                .append(" LIKE '")
                .append(name)
                .append("%'");
        if ((filter != null) && (filter.trim().length() > 0)) {
            String safeFilter = filter.replace("'", "''");
            String[] keywords = safeFilter.split("\\s+");
            for (String keyword : keywords) {
                conditions.append(" AND (")
                        .append("country")
                        .append(" LIKE '%")
                        .append(keyword)
                        .append("%' OR ")
                        .append("name")
                        .append(" LIKE '%")
                        .append(keyword)
                        .append("%')");
            }
        }
        String commandLine = "SELECT "
                + "stat." + "id" + ", "
                + "stat." + "name" + ", "
                + "stat." + "country" + ", "
                + "stat." + "streamurl" + ", "
                + "stat." + "bitrate" + ", "
                + "stat." + "website" + ", "
                + "stat." + "image" + ", "
                + "stat." + "status" + " "
                + "FROM "
                + "stations" + " stat "
                + "" + " WHERE " + conditions + " ORDER BY " + "name" + " COLLATE NOCASE ASC";
        StationDatabase handler = StationDatabase.getInstance(context);
        Cursor cursor = handler.getReadableDatabase().rawQuery(commandLine, null);
        return cursor;
    }

    /**
     * Query for stations by category id
     *
     * @return cursor to operate
     */
    public static Cursor queryStationsByCategory(Context context, String category, String filter) {
        StringBuilder conditions = new StringBuilder("stat.")
                .append("id")
                .append(" = cat_stat.")
                .append("stat_id");
        // Passing "-1" (allCategoryId) skips the category condition. The join still applies, so
        // only stations linked to at least one category are returned.
        if (!category.equals(allCategoryId.toString())) {
            conditions.append(" AND ")
                    .append("cat_stat.")
                    .append("categ_id")
                    .append(" = '")
                    .append(category.replace("'", "''"))
                    .append("'");
        }
        if ((filter != null) && (filter.trim().length() > 0)) {
            String safeFilter = filter.replace("'", "''");
            String[] keywords = safeFilter.split("\\s+");
            for (String keyword : keywords) {
                conditions.append(" AND (")
                        .append("country")
                        .append(" LIKE '%")
                        .append(keyword)
                        .append("%' OR ")
                        .append("name")
                        .append(" LIKE '%")
                        .append(keyword)
                        .append("%')");
            }
        }
        // DISTINCT keeps each station once when it joins several categ_stat rows, which happens
        // when no single category is selected.
        String commandLine = "SELECT DISTINCT "
                + "stat." + "id" + ", "
                + "stat." + "name" + ", "
                + "stat." + "country" + ", "
                + "stat." + "streamurl" + ", "
                + "stat." + "bitrate" + ", "
                + "stat." + "website" + ", "
                + "stat." + "image" + ", "
                + "stat." + "status" + " "
                + "FROM "
                + "stations" + " stat"
                + ", " + "categ_stat" + " cat_stat"
                + " WHERE " + conditions + " ORDER BY " + "name" + " COLLATE NOCASE ASC";
        StationDatabase handler = StationDatabase.getInstance(context);
        Cursor cursor = handler.getReadableDatabase().rawQuery(commandLine, null);
        return cursor;
    }

    /**
     * Query for favorite stations
     *
     * @return cursor to operate
     */
    public static Cursor queryFavoriteStations(Context context, String filter) {
        // The comma join limits the result to stations whose id appears in fav_stat.
        StringBuilder conditions = new StringBuilder("stat.")
                .append("id")
                .append(" = fav_stat.")
                .append("stat_id");
        if ((filter != null) && (filter.trim().length() > 0)) {
            String safeFilter = filter.replace("'", "''");
            String[] keywords = safeFilter.split("\\s+");
            for (String keyword : keywords) {
                conditions.append(" AND (")
                        .append("country")
                        .append(" LIKE '%")
                        .append(keyword)
                        .append("%' OR ")
                        .append("name")
                        .append(" LIKE '%")
                        .append(keyword)
                        .append("%')");
            }
        }
        String order = "ORDER BY " + "name" + " COLLATE NOCASE ASC";
        String commandLine = "SELECT "
                + "stat." + "id" + ", "
                + "stat." + "name" + ", "
                + "stat." + "country" + ", "
                + "stat." + "streamurl" + ", "
                + "stat." + "bitrate" + ", "
                + "stat." + "website" + ", "
                + "stat." + "image" + ", "
                + "stat." + "status" + " "
                + "FROM "
                + "stations" + " stat"
                + ", " + "fav_stat" + " fav_stat"
                + " WHERE " + conditions + " " + order;
        StationDatabase handler = StationDatabase.getInstance(context);
        Cursor cursor = handler.getReadableDatabase().rawQuery(commandLine, null);
        return cursor;
    }

    /**
     * Being static synchronized, it locks on the class, so concurrent tasks read their cursors one
     * at a time. Without a callback, every row ends up in the returned list. With a callback, the
     * rows are handed over in lists and the returned list ends up empty once the last row has been
     * flushed.
     */
    public static synchronized List<StreamedSong> readSongs(Cursor cursor, SongBatchListener callback) {
        ArrayList<StreamedSong> songs = new ArrayList();
        if ((cursor != null) && (cursor.moveToFirst())) {
            int Index = 0;
            do {
                Long songId = cursor.getLong(0);
                // A boxed getLong result is never null, so each row reaching the loop is turned
                // into a song.
                if (songId != null) {
                    String songTitle = cursor.getString(1);
                    String songArtist = cursor.getString(2);
                    String songData = cursor.getString(3);
                    int bitrate = cursor.getInt(4);
                    // The bitrate is shown in the duration text: 128 becomes "128 kbit/s".
                    String songDuration = bitrate + " kbit/s";
                    cursor.getString(5);
                    String image = cursor.getString(6);
                    int status = cursor.getInt(7);
                    // Cursor rows carry no album or date, so fixed values 0 and -1 fill those Song
                    // fields.
                    Long songAlbumId = 0L;
                    Long songDateAdded = -1L;
                    Song localSong = new Song(songId, songAlbumId, songTitle, songArtist, songDuration, songDateAdded, songData);
                    StreamedSong song = new StreamedSong(localSong);
                    song.bitrate = bitrate;
                    song.setStreamUrl(image);
                    song.setTrackIndex(status);
                    songs.add(song);
                    Index++;
                    // deliver results in chunks of 200 and once more at the end
                    if ((callback != null) && (((Index % 200 == 0) || (cursor.isLast())))) {
                        callback.onBatch(songs, cursor.isLast());
                        // A fresh list is started, so each list handed to the callback is not
                        // modified afterwards by this loop.
                        songs = new ArrayList<>();
                    }
                }
            } while (cursor.moveToNext());
        }
        // The cursor is always closed here, so callers must not reuse it after this call.
        if (cursor != null) {
            cursor.close();
        }
        return songs;
    }

    public static List<StreamedSong> readSongsInBatches(Cursor cursor, SongBatchListener callback) {
        // Just delegates to readSongs; the background tasks call it with their publishing
        // callback.
        return readSongs(cursor, callback);
    }

    /**
     * Search for stations by country ISO code
     *
     * @return cursor to operate
     */
    public static Cursor findStationsByCountry(Context context,
            String country, String Filter) {
        // Passes the arguments through unchanged; CountryStationsTask calls this method.
        return queryStationsByCountry(context, country, Filter);
    }

    /**
     * Search for stations by station name
     *
     * @return cursor to operate
     */
    public static Cursor findStationsByName(Context context,
            String name, String filter) {
        // Passes the arguments through unchanged; NameStationsTask calls this method.
        return queryStationsByName(context, name, filter);
    }

    /**
     * Search for stations by category id
     *
     * @return cursor to operate
     */
    public static Cursor findStationsByCategory(Context context,
            String category, String filter) {
        // Passes the arguments through unchanged; CategoryStationsTask calls this method.
        return queryStationsByCategory(context, category, filter);
    }

}
