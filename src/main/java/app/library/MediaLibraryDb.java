/*
 * Keeps a SQLite cache of the media library in four tables: folders and genres with a song count
 * and an album id, artists with an album id, and favorite song ids. Callers share one helper from
 * getInstance. Each save method opens the writable database and wraps its writes in a transaction,
 * so a batch is stored whole or not at all. Lookups read a single row and turn a missing row into
 * null, 0 or false. Folder, genre and artist rows are replaced on key conflict, so a rescan
 * overwrites rows rather than duplicating them.
 */
package app.library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import app.model.FileItem;
import app.model.Track;

import java.util.ArrayList;
import java.util.List;

public class MediaLibraryDb extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "soundseeder_medialib.db";
    /**
     * Raising this makes the framework call onUpgrade on existing installs.
     */
    private static final int DATABASE_VERSION = 2;

    public static MediaLibraryDb instance = null;

    /**
     * Synchronized so that concurrent first calls build only one helper; the helper is given the
     * application context rather than the caller's context.
     */
    public static synchronized MediaLibraryDb getInstance(Context context) {
        if (instance == null) {
            instance = new MediaLibraryDb(context.getApplicationContext());
        }
        return instance;
    }

    public MediaLibraryDb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets onUpgrade run these same statements against a database that already
        // has some of the tables, leaving their rows intact.
        db.execSQL("CREATE TABLE IF NOT EXISTS artist_table (artistid TEXT PRIMARY KEY,albumid INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS folder_table (folderpath TEXT PRIMARY KEY,foldershortpath TEXT NOT NULL,songcount INTEGER NOT NULL,albumid INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS genre_table (genreid INTEGER PRIMARY KEY,genrename TEXT NOT NULL,songcount INTEGER NOT NULL,albumid INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS fav_tracks(stat_id INTEGER PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Reruns the creation statements: tables missing from the old version are added, and
        // existing ones keep their schema and rows.
        onCreate(db);
    }

    /**
     * Writes one folder row keyed by path; the songcount column is filled from the item's type
     * field and albumid from dateModified.
     */
    public final void insertFolder(SQLiteDatabase db, FileItem folder) {
        ContentValues values = new ContentValues(4);
        values.put("folderpath", folder.path);
        values.put("foldershortpath", folder.getRelativePath());
        values.put("songcount", Integer.valueOf(folder.type));
        values.put("albumid", folder.dateModified);
        db.insertWithOnConflict("folder_table", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Writes one genre row keyed by the track's key, with title as the name, position as the song
     * count and dateAdded as the album id; an existing row with the same genreid is replaced.
     */
    public final void insertGenre(SQLiteDatabase db, Track track) {
        ContentValues values = new ContentValues(4);
        values.put("genreid", track.key);
        values.put("genrename", track.title);
        values.put("songcount", Integer.valueOf(track.position));
        values.put("albumid", track.dateAdded);
        db.insertWithOnConflict("genre_table", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Upserts every genre in one transaction, so rows for genres absent from the list stay in the
     * table. If an insert throws, endTransaction runs without the success mark and the whole batch
     * is rolled back.
     */
    public void saveGenres(List<Track> genres) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Track track : genres) {
                insertGenre(db, track);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void saveFolders(List<FileItem> folders) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        // Clearing inside the transaction makes the delete and the inserts one unit: a failure
        // during the inserts also rolls back the delete, so the old folder list survives. An empty
        // list leaves the table empty.
        db.delete("folder_table", null, null);
        try {
            for (FileItem folder : folders) {
                insertFolder(db, folder);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rebuilds a Track from the first row matching the id; returns null when no row matches or the
     * query fails.
     */
    public Track getGenre(String genreId) {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query("genre_table",
                    new String[]{"genrename", "songcount", "albumid"},
                    "genreid = ?", new String[]{genreId}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String genreName = cursor.getString(0);
                int totalSongs = cursor.getInt(1);
                long albumId = cursor.getLong(2);
                return new Track(genreId, genreName, totalSongs, albumId, null);
            }
        } catch (SQLiteException e) {
            // a failed query is treated as a missing genre
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public long getArtistAlbumId(String artistId) {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query("artist_table",
                    new String[]{"albumid"},
                    "artistid = ?", new String[]{artistId}, null, null, null);
            // No matching row falls through to return 0.
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0L;
    }

    public void saveArtistAlbum(String artistId, long albumId) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues(2);
            values.put("artistid", artistId);
            values.put("albumid", albumId);
            db.insertWithOnConflict("artist_table", null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**Checks if a song with the songId exists in the favorites table
     *
     * @param songId The id of the song to look for
     * @return true if the song is in the favorite list, false otherwise
     */
    public boolean isFavorite(long songId){
        // Ids of zero or below are answered false without touching the database.
        if(songId <= 0) {
            return false;
        }

        Cursor cursor = null;
        boolean is;
        try{
            cursor = getReadableDatabase().query("fav_tracks", new String[]{"stat_id"}, "stat_id = ?", new String[]{""+songId}, null, null, null);
            // Only the row count matters; because stat_id is the primary key, the count is 0 or 1.
            if(cursor.getCount()==0){
                is = false;
            }else{
                is = true;
            }
        }finally{
            if (cursor != null){
                cursor.close();
            }
        }
        return is;
    }

    /**
     * Adds a favorite
     *
     * @param songId The id of the song to add
     */
    public void addFavorite(Long songId){
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues(1);
            values.put("stat_id", songId);
            // Because stat_id is the primary key, adding an id that is already stored creates no
            // second row; insert reports the conflict by returning -1 rather than throwing.
            db.insert("fav_tracks", null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes a favorite.
     * @param songId The id of the song to remove
     */
    public void removeFavorite(Long songId){
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Removing an id that is not stored deletes nothing and raises no error.
            db.delete("fav_tracks", "stat_id = ?", new String[]{String.valueOf(songId)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    /**
     *
     * @return get all favorites
     */
    public ArrayList getFavoriteIds(){
        // Ids are read back as strings from the INTEGER column; an empty table gives an empty
        // list.
        final ArrayList<String> songIds = new ArrayList<String>();
        Cursor cursor = null;
        try{
            cursor = getReadableDatabase().query("fav_tracks", new String[]{"stat_id"}, null, null, null, null, null);
            if(cursor !=null && cursor.moveToFirst()){
                do{
                    songIds.add(cursor.getString(0) );
                }while(cursor.moveToNext());
            }
        }finally{
            if (cursor != null){
                cursor.close();
            }
        }
        return songIds;
    }

}
