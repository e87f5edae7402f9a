// Stand-in for the device's media provider (MediaStore, authority "media"), which the host has not:
// scan(folder) indexes the audio files under a folder (title, artist, album, genre, track and year
// from their tags, read with jaudiotagger; the title falls back to the file name and the album to the
// folder's name) and the .m3u/.m3u8 playlists there into SQLite, and the provider answers the
// MediaStore queries on songs, albums, artists, genres and playlists from it. An app's new song gets
// its file under shared storage (relative path and display name), opened through openFile. A runner
// or a test registers it for "media" and scans the folder it chooses.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MediaProvider extends ContentProvider {
    private static final int AUDIO = 1, AUDIO_ID = 2, ALBUMS = 3, ARTISTS = 4, GENRES = 5, GENRE_MEMBERS = 6,
            PLAYLISTS = 7, PLAYLIST_MEMBERS = 8;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/media", AUDIO);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/albums", ALBUMS);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/artists", ARTISTS);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/genres", GENRES);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/genres/#/members", GENRE_MEMBERS);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/playlists/#/members", PLAYLIST_MEMBERS);
    }

    private SQLiteDatabase db;
    private final Map<String, Long> albumIds = new HashMap<>(), artistIds = new HashMap<>(), genreIds = new HashMap<>();

    @Override
    public boolean onCreate() {
        Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
        // The database lives in memory, so the index lasts only as long as this provider and holds
        // only what scan adds. The device's media provider keeps its database on disk and scans
        // storage itself.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, title_key TEXT, artist TEXT, artist_id INTEGER,"
                + " album TEXT, album_id INTEGER, genre TEXT, genre_id INTEGER, track INTEGER, year INTEGER, duration INTEGER,"
                + " _data TEXT, mime_type TEXT, is_music INTEGER DEFAULT 1, date_added INTEGER, relative_path TEXT,"
                + " _display_name TEXT, is_pending INTEGER DEFAULT 0)");
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, MAX(artist) AS artist, COUNT(*) AS numsongs,"
                + " MIN(year) AS minyear FROM audio GROUP BY album_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, COUNT(DISTINCT album_id) AS number_of_albums,"
                + " COUNT(*) AS number_of_tracks FROM audio GROUP BY artist_id");
        db.execSQL("CREATE VIEW genres AS SELECT genre_id AS _id, genre AS name FROM audio WHERE genre_id IS NOT NULL GROUP BY genre_id");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, _data TEXT)");
        db.execSQL("CREATE TABLE playlist_map (playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
        db.execSQL("CREATE VIEW playlist_members AS SELECT m.playlist_id, m.audio_id, m.play_order, a.* FROM playlist_map m"
                + " JOIN audio a ON a._id = m.audio_id");
        return true;
    }

    /** Indexes the audio files and then the playlists under folder, in file-name order. */
    public void scan(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()).toLowerCase());
            if (file.isDirectory()) {
                scan(file);
            } else if (type != null && type.startsWith("audio/") && !type.contains("mpegurl")) {
                addAudio(file, type);
            }
        }
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (name.endsWith(".m3u") || name.endsWith(".m3u8")) {
                addPlaylist(file);
            }
        }
    }

    private void addAudio(File file, String type) {
        String name = file.getName();
        String title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        String artist = MediaStore.UNKNOWN_STRING, album = file.getParentFile().getName(), genre = null, track = null, year = null;
        long duration = 0;
        try {
            AudioFile audio = AudioFileIO.read(file);
            duration = Math.round(audio.getAudioHeader().getPreciseTrackLength() * 1000);
            Tag tag = audio.getTag();
            if (tag != null) {
                title = orElse(tag.getFirst(FieldKey.TITLE), title);
                artist = orElse(tag.getFirst(FieldKey.ARTIST), artist);
                album = orElse(tag.getFirst(FieldKey.ALBUM), album);
                genre = orElse(tag.getFirst(FieldKey.GENRE), null);
                track = orElse(tag.getFirst(FieldKey.TRACK), null);
                year = orElse(tag.getFirst(FieldKey.YEAR), null);
            }
        } catch (Exception e) {
            // unreadable tags: the names from the file and folder stay
        }
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("title_key", title.toLowerCase());
        values.put("artist", artist);
        values.put("artist_id", idOf(artistIds, artist));
        values.put("album", album);
        values.put("album_id", idOf(albumIds, album));
        values.put("genre", genre);
        values.put("genre_id", genre != null ? idOf(genreIds, genre) : null);
        values.put("track", track != null && TextUtils.isDigitsOnly(track) ? Integer.valueOf(track) : null);
        values.put("year", year != null && TextUtils.isDigitsOnly(year) ? Integer.valueOf(year) : null);
        values.put("duration", duration);
        values.put("_data", file.getAbsolutePath());
        values.put("mime_type", type);
        values.put("date_added", file.lastModified() / 1000);
        db.insert("audio", null, values);
    }

    private static String orElse(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    private static long idOf(Map<String, Long> ids, String name) {
        Long id = ids.get(name);
        if (id == null) {
            id = ids.size() + 1L;
            ids.put(name, id);
        }
        return id;
    }

    /** A playlist row for the file, with the entries that name an indexed song as its members. */
    private void addPlaylist(File file) {
        ContentValues values = new ContentValues();
        values.put("name", file.getName().substring(0, file.getName().lastIndexOf('.')));
        values.put("_data", file.getAbsolutePath());
        long playlistId = db.insert("playlists", null, values);
        try {
            List<String> lines = Files.readAllLines(file.toPath());
            int order = 0;
            for (String line : lines) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                File entry = line.startsWith("/") ? new File(line) : new File(file.getParentFile(), line);
                try (Cursor c = db.query("audio", new String[] {"_id"}, "_data = ?", new String[] {entry.getAbsolutePath()}, null, null, null)) {
                    if (c.moveToFirst()) {
                        db.execSQL("INSERT INTO playlist_map VALUES (?, ?, ?)", new Object[] {playlistId, c.getLong(0), order++});
                    }
                }
            }
        } catch (Exception e) {
            // an unreadable playlist keeps no members
        }
    }

    private static String table(int match) {
        switch (match) {
            case AUDIO: case AUDIO_ID: case GENRE_MEMBERS: return "audio";
            case ALBUMS: return "albums";
            case ARTISTS: return "artists";
            case GENRES: return "genres";
            case PLAYLISTS: return "playlists";
            case PLAYLIST_MEMBERS: return "playlist_members";
            default: return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return select(uri, projection, selection, args, sortOrder, null);
    }

    /** The Bundle form (selection, sort columns and direction, limit), as MediaStore takes it from API 26 on. */
    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal signal) {
        if (queryArgs == null) {
            queryArgs = Bundle.EMPTY;
        }
        String sort = queryArgs.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER);
        String[] columns = queryArgs.getStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS);
        if (sort == null && columns != null) {
            boolean descending = queryArgs.getInt(ContentResolver.QUERY_ARG_SORT_DIRECTION)
                    == ContentResolver.QUERY_SORT_DIRECTION_DESCENDING;
            sort = TextUtils.join(", ", columns) + (descending ? " DESC" : " ASC");
        }
        int limit = queryArgs.getInt(ContentResolver.QUERY_ARG_LIMIT, -1);
        return select(uri, projection, queryArgs.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
                queryArgs.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS), sort, limit >= 0 ? String.valueOf(limit) : null);
    }

    private Cursor select(Uri uri, String[] projection, String selection, String[] args, String sortOrder, String limit) {
        int match = MATCHER.match(uri);
        String table = table(match);
        if (table == null) {
            return null;
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table);
        // The uri's id is bound as the first argument: the builder puts its own clause first.
        String id = null;
        if (match == AUDIO_ID) {
            builder.appendWhere("_id = ?");
            id = String.valueOf(ContentUris.parseId(uri));
        } else if (match == GENRE_MEMBERS || match == PLAYLIST_MEMBERS) {
            builder.appendWhere(match == GENRE_MEMBERS ? "genre_id = ?" : "playlist_id = ?");
            id = String.valueOf(Long.parseLong(uri.getPathSegments().get(3)));
        }
        if (id != null) {
            String[] all = new String[args == null ? 1 : args.length + 1];
            all[0] = id;
            if (args != null) {
                System.arraycopy(args, 0, all, 1, args.length);
            }
            args = all;
        }
        return builder.query(db, projection, TextUtils.isEmpty(selection) ? null : selection, args, null, null, sortOrder, limit);
    }

    @Override
    public String getType(Uri uri) {
        // Every uri gives null here, unlike the device's media provider, which reports a MIME type
        // for the media uris it serves.
        return null;
    }

    /** A new row without _data gets its file under shared storage: relative path, display name, extension of its type. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != AUDIO) {
            // Only the audio collection takes inserts here, and other uris give null. The device's
            // provider also creates rows under other collections, such as playlists.
            return null;
        }
        if (!values.containsKey("_data")) {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(values.getAsString("mime_type"));
            // The path is used as built, with no check for a file already there. The device's
            // provider makes the display name unique when that name is taken.
            values.put("_data", new File(Environment.getExternalStorageDirectory(), values.getAsString("relative_path") + "/"
                    + values.getAsString("_display_name") + (ext != null ? "." + ext : "")).getPath());
        }
        return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
    }

    /** The file of a song row, for reading or (over) writing. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = db.query("audio", new String[] {"_data"}, "_id = ?", new String[] {uri.getLastPathSegment()}, null, null, null)) {
            if (MATCHER.match(uri) != AUDIO_ID || !c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            File file = new File(c.getString(0));
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int match = MATCHER.match(uri);
        if (match == AUDIO_ID) {
            return db.update("audio", values, "_id = ?", new String[] {String.valueOf(ContentUris.parseId(uri))});
        }
        return match == AUDIO ? db.update("audio", values, selection, args) : 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Only the audio collection uri deletes rows, and only from the table: an item uri gives 0
        // and the file on disk stays. The device's provider also deletes through item uris and
        // removes the files behind the rows.
        return MATCHER.match(uri) == AUDIO ? db.delete("audio", selection, args) : 0;
    }
}
