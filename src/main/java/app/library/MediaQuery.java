/*
 * Builds library views and song lists by querying the Android MediaStore, an app-local SQLite
 * database reached through MediaLibraryDb, and playlist files on storage. Each query method
 * assembles a selection string and returns an open Cursor, and the search and get methods read
 * those cursors into model lists and close them. Song lists all pass through cursorToSongs, so
 * every query feeding it projects the same seven columns in the same order. Most song selections
 * share one filter: IS_MUSIC=1, a non-empty title, and a MIME type other than audio/x-wav.
 * Playlist files are read by readPlaylistFile, which picks parseM3u or parsePls by extension.
 */
package app.library;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import app.media.PluralFormatter;
import app.model.FileItem;
import app.model.LibraryEntry;
import app.model.MediaEntry;
import app.model.StorageEntry;
import app.model.Track;

import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.model.Song;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;
import java.util.Scanner;

/*
    MediaQueries
    Helper functions for querying the media store
 */
public abstract class MediaQuery {

    // logging tag
    public static String TAG = "LM";

    // returns an array of songs matching the query
    public static ArrayList<Song> searchSongs(Context context, String query) {
        // Runs the keyword search over title, artist and album in searchTracks and converts the
        // matching rows; cursorToSongs also closes the cursor.
        return cursorToSongs(searchTracks(context, query));
    }

    // returns an array of playlists matching the query
    public static ArrayList <StorageEntry> searchPlaylists(Context context, String query) {
        // result array
        ArrayList <StorageEntry> playlists = new ArrayList<>();
        // Two built-in entries come first, and each is kept when the query is empty or when its
        // localized title contains the query, ignoring case. The fourth argument is passed through
        // exactly as given.
        if (TextUtils.isEmpty(query) ||
                context.getString(R.string.browser_radio_playlist_title).toLowerCase().contains(query.toLowerCase()))
            playlists.add(new StorageEntry(context.getString(R.string.browser_radio_playlist_title),
                                    null, context.getString(R.string.browser_radio_playlist_subtitle),
                                    "11120"));
        if (TextUtils.isEmpty(query) ||
                context.getString(R.string.browser_favorite_playlist_title).toLowerCase().contains(query.toLowerCase()))
            playlists.add(new StorageEntry(context.getString(R.string.browser_favorite_playlist_title),
                    null, context.getString(R.string.browser_radio_playlist_subtitle),
                    "11100"));

        // Stays null unless the app folder exists, and later media store rows are checked against
        // it only when it was set.
        String soundseederPlaylistFolder = null;
        // get all playlist files in the soundseeder playlist folder and represent them as entries
        try {
            // The folder scan runs only while external storage is mounted; otherwise the method
            // goes straight to the media store query.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File externalMusicFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
                File soundseederMusicFolder = new File(externalMusicFolder.getAbsolutePath() + File.separator + "SoundSeeder" + File.separator);
                if (soundseederMusicFolder.exists()) {
                    soundseederPlaylistFolder = soundseederMusicFolder.getAbsolutePath();
                    // listFiles can return null, for example when the path is not a readable
                    // directory. The resulting NullPointerException in the loop is caught below
                    // and logged, which ends the folder scan but keeps the built-in entries
                    // already added.
                    File[] listFiles = soundseederMusicFolder.listFiles();
                    for (File f : listFiles) {
                        // The suffix test has no leading dot and ignores case, so "Mix.M3U" and
                        // "mix.pls" pass, while .m3u8 files in this folder are not listed by this
                        // scan.
                        if (f.isFile() && (f.getName().toLowerCase().endsWith("m3u") || f.getName().toLowerCase().endsWith("pls"))) {
                            // The new entry is matched against its getRelativePath value. A null
                            // query keeps every file, and an empty query also keeps every file
                            // because any string contains "".
                            StorageEntry playlistEntry = new StorageEntry(f.getName(), f.getAbsolutePath(),
                                    null, null);
                            // check if playlist entry matches the query
                            if (query == null || playlistEntry.getRelativePath().toLowerCase().contains(query.toLowerCase()))
                                playlists.add(playlistEntry);
                        }
                    }
                }
            }
        } catch (NullPointerException e) {
            Log.w("LibraryManager", e);
        }

        // query playlist media store
        Cursor cursor = queryPlaylists(context, query);
        // Rows are read by position: 0 is _ID, 1 is NAME and 2 is DATA, as projected in
        // queryPlaylists.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // get the playlist's data
                Long id = cursor.getLong(0);
                String name = cursor.getString(1);
                String filepath = cursor.getString(2);

                // Rows with no file path are dropped entirely.
                if (filepath != null) {
                    // Skips rows under the app folder because those files were already added by
                    // the folder scan; without this check a playlist there would appear twice.
                    if (soundseederPlaylistFolder != null && filepath.startsWith(soundseederPlaylistFolder))
                        // don't add any playlist that is in the soundseeder folder (is already added)
                        continue;

                    // check if remote playlist file is a playlist
                    String lowercaseFilepath = filepath.toLowerCase();
                    // Only rows whose path ends in .m3u, .m3u8 or .pls are checked on disk and
                    // dropped if the file is gone; rows with any other extension are added without
                    // that check.
                    if ((lowercaseFilepath.endsWith(".m3u") || lowercaseFilepath.endsWith(".m3u8")
                            || lowercaseFilepath.endsWith(".pls")) &&
                            !new File(filepath).exists())
                        // playlist file doesn't exist, so don't add it
                        continue;
                    // add the entry to the array
                    playlists.add(new StorageEntry(name, filepath, null, String.valueOf(id)));
                }
            } while (cursor.moveToNext());
        }
        // Closing here covers both an empty cursor and a fully read one. A null cursor leaves the
        // list holding only the entries collected so far.
        if (cursor != null)
            cursor.close();
        // Result order: built-in entries first, then folder files in directory listing order, then
        // media store playlists sorted by name.
        return playlists;
    }

    // returns an array of directories containing music that match the query
    public static ArrayList<FileItem> searchFolders(Context context, String query) {
        // Queries the app's own folder_table, not the media store. Each query word must appear
        // somewhere in foldershortpath.
        StringBuilder whereClause = new StringBuilder();
        if (query != null && query.trim().length() > 0) {
            // Single quotes are doubled before the words are spliced into the SQL literal, so
            // "rock 'n roll" becomes the words rock, ''n and roll.
            String escapedQuery = query.replace("'","''");
            // Example: "live acoustic" yields foldershortpath LIKE '%live%' AND foldershortpath
            // LIKE '%acoustic%'.
            String words[] = escapedQuery.split("\\s+");
            for (int i = 0; i < words.length; i++) {
                // add each word of the query
                whereClause.append("foldershortpath").append(" LIKE ")
                        .append("'%").append(words[i]).append("%'");
                if (i != words.length - 1)
                    // not last word of the query: append and
                    whereClause.append(" AND ");
            }
        }
        // A null or blank query leaves the clause empty, and SQLiteDatabase.query then applies no
        // WHERE, so every folder row is returned.
        SQLiteDatabase db = MediaLibraryDb.getInstance(context).getReadableDatabase();
        Cursor cursor = db.query("folder_table", new String[]{"folderpath", "albumid", "songcount"},
                whereClause.toString(), null, null, null, null);
        ArrayList <FileItem> a = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // get the folder's data
                String filepath = cursor.getString(0);
                if (filepath != null) {
                    Long albumId = cursor.getLong(1);
                    int songCount = cursor.getInt(2);
                    // Folders with a song count of zero or less are left out even when their path
                    // matches.
                    if (songCount > 0)
                        // add the folder's entry to the array, only if it contains music
                        a.add(new FileItem(filepath, songCount, albumId));
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return a;
    }

    // returns an array of artists matching the query
    public static ArrayList<LibraryEntry> searchArtists(Context context, String query) {
        // query artist media store
        Cursor cursor = queryArtists(context, query);
        // return data
        ArrayList <LibraryEntry> a = new ArrayList<>();
        // Columns follow the queryArtists projection: 0 is _ID, 1 is ARTIST, 2 is NUMBER_OF_ALBUMS
        // and 3 is NUMBER_OF_TRACKS.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String id = cursor.getString(0);
                if (id != null) {
                    // The counts arrive as strings and are parsed here; for the unknown artist
                    // these media store totals are replaced below.
                    int albumCount = Integer.valueOf(cursor.getString(2));
                    int songCount = Integer.valueOf(cursor.getString(3));
                    String artist = cursor.getString(1);
                    // A null artist name is treated as MediaStore.UNKNOWN_STRING, so it takes the
                    // recount path below.
                    if (artist == null)
                        artist = MediaStore.UNKNOWN_STRING;

                    // check if artist tag identifies as unknown
                    if (MediaStore.UNKNOWN_STRING.equals(artist)) {
                        // count the local songs
                        songCount = getArtistSongs(context, Long.valueOf(id)).size();
                        // For the unknown artist, the media store totals are replaced by the
                        // number of songs that pass the getArtistSongs filters. With no such songs
                        // the artist is skipped; otherwise it is shown as one album. The album id
                        // for the entry then comes from MediaLibraryDb by artist id.
                        if (songCount == 0)
                            continue;
                        else albumCount = 1;
                    }

                    // get artist album
                    Long albumId = MediaLibraryDb.getInstance(context).getArtistAlbumId(id);

                    // prepare strings
                    String albums = PluralFormatter.format(context, R.plurals.unit_album,
                            albumCount);
                    // PluralFormatter turns each count into a localized plural string, so a count
                    // of 1 takes the singular track form and 12 takes the plural.
                    String tracks = PluralFormatter.format(context, R.plurals.unit_track,
                            songCount);
                    // add the artist's entry to the array
                    a.add(new LibraryEntry(id, artist, tracks, albums, albumId));
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return a;
    }

    // returns an array of genres matching the query
    public static ArrayList<Track> searchGenres(Context context, String query) {
        // query genre media store
        Cursor cursor = queryGenres(context, query);
        // return data
        ArrayList <Track> a = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // get the genre's data
                String id = cursor.getString(0);
                // if the genre's id is valid: add the entry to the array
                if (id != null) {
                    String name = cursor.getString(1);
                    Long albumId = 0L;
                    String numTracks;
                    // The per-genre count and album id come from MediaLibraryDb; the media store
                    // cursor supplies only _ID and NAME.
                    Track track = MediaLibraryDb.getInstance(context).getGenre(id);
                    // The Track returned by getGenre carries the track count in position and the
                    // album id in dateAdded. When the database has no row, the count string is
                    // empty and the album id stays 0.
                    if (track != null) {
                        numTracks = PluralFormatter.format(context, R.plurals.unit_track,
                                track.position);
                        albumId = track.dateAdded;
                    } else
                        numTracks = "";
                    // Genres are returned as Track objects holding id, name, count string and
                    // album id, with null for the last field.
                    a.add(new Track(id, name, numTracks, albumId, null));
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return a;
    }

    // returns an array of albums matching the query
    public static ArrayList<MediaEntry> searchAlbumItems(Context context, String query) {
        // query album media store
        Cursor cursor = queryAlbums(context, query);
        // return data
        ArrayList <MediaEntry> a = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // get the album's data
                Long id = cursor.getLong(0);
                String name = cursor.getString(1);
                // Columns follow the queryAlbums projection: 0 is _ID, 1 is ALBUM, 2 is ARTIST, 3
                // is NUMBER_OF_SONGS and 4 is FIRST_YEAR.
                int songCount = Integer.valueOf(cursor.getString(3));
                String artist = cursor.getString(2);

                // "<unknown>" is the media store's placeholder artist. For such albums the song
                // count is recomputed from getAlbumSongs so that only songs passing its filters
                // count, and an album with none is skipped.
                if ("<unknown>".equals(artist)) {
                    // album's artist identifies as unknown
                    songCount = getAlbumSongs(context, String.valueOf(id)).size();
                    if (songCount == 0)
                        continue;
                }
                // The year is passed on as the raw string, which may be null when the album has no
                // year.
                String year = cursor.getString(4);

                // prepare track string
                String tracks = PluralFormatter.format(context, R.plurals.unit_track,
                        songCount);

                // add the album's entry to the array
                a.add(new MediaEntry(String.valueOf(id), name, artist, tracks, year, null));
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return a;

    }

    // returns an array of the songs in a genre
    public static ArrayList<Song> getGenreSongs(Context context, long genreId) {
        // Each get method below pairs one query method with cursorToSongs, which closes the
        // cursor, so callers receive a plain list and never an open cursor.
        return cursorToSongs(queryGenreSongs(context, genreId));
    }

    // returns an array of the father folder songs
    public static ArrayList<Song> getFolderSongs(Context context, String filepath) {
        // Lists only songs directly inside filepath, not those in its subfolders; see
        // queryFolderSongs.
        return cursorToSongs(queryFolderSongs(context, filepath));
    }

    // returns an array of media items representing the songs
    public static ArrayList<Song> getArtistSongs(Context context, long artistId) {
        // An artistId of -1 produces an empty list; see queryArtistSongs.
        return cursorToSongs(queryArtistSongs(context, artistId));
    }

    // returns an array of media items representing the album's songs
    public static ArrayList<Song> getAlbumSongs(Context context, String albumId) {
        return cursorToSongs(queryAlbumSongs(context, albumId));
    }

    // returns an array of the songs in a playlist
    public static ArrayList<Song> getPlaylistSongs(Context context, long playlistId) {
        // The ids in the result are the members' audio ids, because queryPlaylistSongs projects
        // AUDIO_ID as column 0.
        return cursorToSongs(queryPlaylistSongs(context, playlistId));
    }

    // return an array of song representing the favourite songs
    public static ArrayList<Song> getFavoriteSongs(Context context) {
        // Favorites are the ids stored in MediaLibraryDb that still resolve to music in the media
        // store, sorted by title.
        return cursorToSongs(queryFavoriteSongs(context));
    }

    // returns an arraylist of the last n songs added to the library
    public static ArrayList <Song> getRecentSongs(Context context, int maxNum) {
        // maxNum caps the list, and songs come newest first by DATE_ADDED.
        return cursorToSongs(queryRecentSongs(context, maxNum));
    }

    // returns an array of media items from a mediastore cursor
    public static ArrayList<Song> cursorToSongs(Cursor cursor) {
        // return data
        ArrayList <Song> a = new ArrayList<Song>();
        // check cursor
        if (cursor != null && cursor.moveToFirst()) {
            // Column positions are fixed: every projection handed here must list _ID, TITLE,
            // ARTIST, ALBUM, DURATION, DATA and ALBUM_ID in that order. Index 4 is read as
            // the duration, so reordering a projection shifts values into the wrong Song fields.
            do {
                // Column 0 is the song id. For playlist members it is the AUDIO_ID column, so it
                // identifies the track and not its playlist row.
                Long id = cursor.getLong(0);
                String title = cursor.getString(1);
                String artist = cursor.getString(2);
                String album = cursor.getString(3);
                // MediaStore stores DURATION in milliseconds, and the value is kept in that unit.
                Long duration = cursor.getLong(4);
                String filepath = cursor.getString(5);
                Long albumId = cursor.getLong(6);
                // add the song's entry to the array
                a.add(new Song(id, albumId, title, artist, album, duration, filepath));
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return a;
    }

    // return an array of the songs in the playlist file
    public static ArrayList<Song> loadPlaylist(Context context, String filepath) {
        // Delegates straight to readPlaylistFile, so it returns null for an unsupported extension
        // or an unreadable file.
        return readPlaylistFile(context, filepath);
    }

    // returns an array from the song info in a M3U/M3U8 playlist
    public static ArrayList<Song> parseM3u(String playlistFilepath, InputStream input, Context context) {
        // Songs are added in the order their lines appear, and nested remote playlists are
        // expanded in place.
        ArrayList<Song> items = new ArrayList<>();

        // scan over the playlist text contents
        Scanner sc = new Scanner(input);
        // EXTINF info (if present), dropped once a song has been added
        String info = null;
        // Each line is one of three kinds: an #EXTINF line, a comment or blank line, or a media
        // location.
        while (sc.hasNextLine()) {
            String m3uFile = sc.nextLine();

            // This test comes before the general comment test because #EXTINF lines also start
            // with "#".
            if (m3uFile.startsWith("#EXTINF")) {
                // new entry's info: store it
                try {
                    // Keeps the text after the first comma, so "#EXTINF:215,Artist - Song" gives
                    // "Artist - Song". With no comma, indexOf returns -1 and the whole line is
                    // kept. The title stays pending until a song is added, then it is cleared.
                    info = m3uFile.substring(m3uFile.indexOf(',') + 1, m3uFile.length());
                }catch (Exception e) { }
            } else if (m3uFile.trim().length() == 0 || m3uFile.startsWith("#")) {
                // comment or empty line: skip
                continue;
            } else {
                // Cleared when the entry was relative, so the folder-prefix retry below runs only
                // for entries that were absolute as written.
                boolean mightNotBeInLibrary = true;
                // Backslash separators, as in Windows-style playlists, are turned into the
                // platform separator before any path check.
                m3uFile = m3uFile.replaceAll("\\\\", File.separator);
                try {
                    // relative path: resolve it against the playlist's folder
                    if (!m3uFile.startsWith("/") && !m3uFile.contains(":")) {
                        // Lines with no leading slash and no colon count as relative: "Rock/a.mp3"
                        // in /sdcard/Music/list.m3u becomes /sdcard/Music/Rock/a.mp3. Lines that
                        // contain a colon, such as URLs, stay as written.
                        m3uFile = playlistFilepath.substring(0, playlistFilepath.lastIndexOf(File.separator) + 1) + m3uFile;
                        mightNotBeInLibrary = false;
                    }

                    if (m3uFile.toLowerCase().startsWith("http://")) {
                        // read remote files
                        if (m3uFile.toLowerCase().endsWith("m3u") || m3uFile.toLowerCase().endsWith("m3u8")) {
                            // nested remote playlist: open the playlist and add its songs
                            try {
                                // Fetches the nested playlist and recurses with the same local
                                // playlist path, so its relative entries resolve against the local
                                // playlist's folder. A pending #EXTINF title is neither used nor
                                // cleared by this branch.
                                InputStream lInputStream = (InputStream) new URL(m3uFile).getContent();
                                items.addAll(parseM3u(playlistFilepath, lInputStream, context));
                                lInputStream.close();
                            } catch (IOException e) {
                                Log.d(TAG, e.getMessage());
                            }
                            continue;
                        } else {
                            // add remote streaming item, skipping it silently if it fails
                            try {
                                // A remote stream is added whatever its extension. If building the
                                // Song throws, the line is dropped and the pending title is kept
                                // for the next entry.
                                Song item = new Song(Uri.parse(m3uFile), context, null);
                                if (info != null) item.title = info;
                                items.add(item);
                                info = null;
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        // standard track: add to list of songs
                        if ((new File(m3uFile)).exists()) {
                            // Local files are added only when they exist on disk at that moment.
                            Song item = new Song(Uri.parse(m3uFile), context, null);
                            if (info != null) item.title = info;
                            items.add(item);
                            info = null;
                        } else if (mightNotBeInLibrary && m3uFile.startsWith("/")) {
                            // absolute path not found: try it below the playlist's folder
                            m3uFile = playlistFilepath.substring(0, playlistFilepath.lastIndexOf("/")) + m3uFile;
                            // Example: playlist /sdcard/Music/list.m3u and entry /Rock/a.mp3 give
                            // /sdcard/Music/Rock/a.mp3. The song is added only if that file
                            // exists; otherwise the line is dropped without a log.
                            if ((new File(m3uFile)).exists()) {
                                // add to list of songs
                                Song item = new Song(Uri.parse(m3uFile), context, null);
                                if (info != null) item.title = info;
                                items.add(item);
                                info = null;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any other failure on one line is logged and that line is skipped, and the
                    // loop carries on with the next line.
                    Log.d(TAG, "Loading failed: " + m3uFile, e);
                }
            }
        }
        // Closing the Scanner also closes the input stream it wraps, including the streams of
        // nested remote playlists.
        sc.close();

        return items;
    }

    // returns an array of the songs listed in a PLS playlist
    public static ArrayList<Song> parsePls(String m3uFile, InputStream input, Context context) {
        ArrayList<Song> items = new ArrayList<>();
        // PLS files are key=value text, so java.util.Properties can read them; the [playlist]
        // header line is read as an ordinary key.
        Properties prop = new Properties();
        try {
            // The stream is decoded as UTF-8 and closed in the finally block even if load fails. A
            // load failure is printed and leaves prop with whatever was read, which may be
            // nothing.
            Reader reader = new InputStreamReader(input, "UTF-8");
            try {
                prop.load(reader);
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        int numOflines = 0;
        // Accepts NumberOfEntries or numberofentries. Properties keys are case sensitive, so any
        // other spelling leaves the count at 0 and the result empty. A value that is not an
        // integer throws NumberFormatException to the caller.
        if (prop.containsKey("NumberOfEntries"))
            numOflines = Integer.parseInt(prop.getProperty("NumberOfEntries"));
        else if (prop.containsKey("NumberOfEntries".toLowerCase()))
            numOflines = Integer.parseInt(prop.getProperty("NumberOfEntries".toLowerCase()));
        if (numOflines > 0) {
            // Entries are numbered from 1, so a count of 3 looks up File1, File2 and File3 along
            // with their matching Title keys.
            for (int index = 1; index <= numOflines; index++)
                try {
                    String track = "File" + index;
                    // A missing FileN key is skipped without stopping the loop.
                    if (prop.containsKey(track)) {
                        String title = "<unknown>";
                        String filepath = prop.getProperty(track);
                        if (prop.containsKey("Title" + index))
                            title = prop.getProperty("Title" + index);
                        // add to list of songs
                        Song item = new Song(Uri.parse(filepath), context, null);
                        // The title is always set, falling back to "<unknown>" when no TitleN key
                        // exists. A Song that fails to build is skipped by the empty catch.
                        item.title = title;
                        items.add(item);
                    }
                } catch (Exception e) {
                }
        }
        return items;
    }

    // returns the songs of a .m3u, .m3u8 or .pls playlist file
    public static ArrayList<Song> readPlaylistFile(Context context, String filepath) {
        // The path is opened through the ContentResolver as a file URI.
        Uri fileUri = Uri.fromFile(new File(filepath));
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(fileUri);
            // The extension checks ignore case: .m3u and .m3u8 go to parseM3u and .pls goes to
            // parsePls, and each parser closes the stream itself.
            if (filepath.toLowerCase().endsWith(".m3u") || filepath.toLowerCase().endsWith(".m3u8"))
                // parse the playlist as a m3u playlist
                return parseM3u(filepath, inputStream, context);
            else if (filepath.toLowerCase().endsWith(".pls"))
                return parsePls(filepath, inputStream, context);
            // Reached only for other extensions; the stream is closed and the method falls through
            // to return null.
            inputStream.close();
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
        }
        // A null result means either an unsupported extension or an IOException while opening the
        // file, and callers must handle it.
        return null;
    }

    // return the latest added song's id
    public static Long getLatestSongId(Context context) {
        Cursor cursor = null;
        // Stays 0 when the media store has no songs or returns no cursor.
        Long lastSong = 0L;
        try {
            // search for the most recently added song
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{ MediaStore.Audio.Media._ID},
                    null, null,
                    MediaStore.Audio.Media._ID + " DESC");
            // Sorting by _ID descending puts the highest id first, and that id is taken as the
            // most recently added song.
            if (cursor != null && cursor.moveToFirst())
                // get the song's id
                lastSong = cursor.getLong(0);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return lastSong;
    }

    /**
     * Returns genres that have a non-empty name containing every query word, in the media store's
     * default genre order.
     */
    public static Cursor queryGenres(Context context, String query) {
        StringBuilder whereCause = new StringBuilder();
        whereCause.append(MediaStore.Audio.Genres.NAME);
        whereCause.append(" != ''");
        // Each word adds its own AND term, so "hip hop" needs both "hip" and "hop" in the name.
        if (query != null && query.trim().length() > 0) {
            query = query.replace("'","''");
            String[] keywords = query.split("\\s+");
            for (String keyword : keywords) {
                whereCause.append(" AND ");
                whereCause.append(MediaStore.Audio.Genres.NAME).append(" LIKE ").append("'%").append(keyword).append("%'");
            }
        }

        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME},
                whereCause.toString(), null,
                MediaStore.Audio.Genres.DEFAULT_SORT_ORDER);
        return cursor;
    }

    /**
     * Each query word must appear in the album title or the album artist, and all words must
     * match. Example: "abbey beatles" matches an album whose title contains "abbey" and whose
     * artist contains "beatles".
     */
    public static Cursor queryAlbums(Context context, String query) {
        StringBuilder whereCause = new StringBuilder();
        if (query != null && query.trim().length() > 0) {
            query = query.replace("'","''");
            String[] keywords = query.split("\\s+");
            for (int i = 0; i < keywords.length; i++) {
                whereCause.append("(").append(MediaStore.Audio.Albums.ALBUM).append(" LIKE '%")
                        .append(keywords[i]).append("%' OR ").append(MediaStore.Audio.Albums.ARTIST)
                        .append(" LIKE '%").append(keywords[i]).append("%'").append(")");
                if (i < keywords.length - 1)
                    whereCause.append(" AND ");
            }
        } else {
            // A blank query sends a null selection, so every album is returned, sorted by title
            // ignoring case.
            whereCause = null;
        }
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{ MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS, MediaStore.Audio.Albums.FIRST_YEAR},
                whereCause != null ? whereCause.toString() : null, null,
                MediaStore.Audio.Albums.ALBUM + " COLLATE NOCASE ASC");
        return cursor;
    }

    /**
     * Every query word must occur in the artist name. A blank query passes a null selection and
     * returns all artists, sorted by name ignoring case.
     */
    public static Cursor queryArtists(Context context, String query) {
        String whereClause = null;
        if (query != null && query.trim().length() > 0) {
            query = query.replace("'","''");
            String[] keywords = query.split("\\s+");
            StringBuilder whereCause = new StringBuilder();
            for (int i = 0; i < keywords.length; i++) {
                whereCause.append(MediaStore.Audio.Artists.ARTIST).append(" LIKE ").append("'%").append(keywords[i]).append("%'");
                if (i < keywords.length - 1)
                    whereCause.append(" AND ");
            }
            whereClause = whereCause.toString();
        }
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                new String[]{ MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST, MediaStore.Audio.Artists.NUMBER_OF_ALBUMS, MediaStore.Audio.Artists.NUMBER_OF_TRACKS},
                whereClause, null,
                MediaStore.Audio.Artists.ARTIST + " COLLATE NOCASE ASC");
        return cursor;
    }

    /**
     * Reads the members of one genre through the genre members URI, using the shared music filter
     * and the seven-column song projection, sorted by title key.
     */
    public static Cursor queryGenreSongs(Context context, Long genreId) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append(MediaStore.Audio.Media.IS_MUSIC).append("=1")
                .append(" AND ").append(MediaStore.Audio.Media.TITLE).append("!=''")
                .append(" AND ").append(MediaStore.Audio.Media.MIME_TYPE).append(" != 'audio/x-wav'");
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
                new String[]{ MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,  MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID},
                whereClause.toString(), null,
                MediaStore.Audio.Genres.Members.TITLE_KEY);
        return cursor;
    }

    public static Cursor queryFavoriteSongs(Context context) {
        MediaLibraryDb localDb = MediaLibraryDb.getInstance(context);
        ArrayList<String> queueItemIds = localDb.getFavoriteIds();
        // One placeholder per stored id, so three ids yield "?,?,?" and are bound as selection
        // arguments in the same order.
        String placeholders = TextUtils.join(",", Collections.nCopies(queueItemIds.size(), "?"));

        // The projection order matches cursorToSongs. Results are sorted by title ignoring case,
        // not by the order in which the ids were stored.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{ MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM,  MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.ALBUM_ID},
                MediaStore.Audio.Media.IS_MUSIC + "=1" + " AND " +
                        MediaStore.Audio.Media.TITLE + " != ''" + " AND " +
                        MediaStore.Audio.Media.MIME_TYPE + " != 'audio/x-wav'" +
                        " AND " + MediaStore.Audio.Media._ID +
                        " IN (" + placeholders + ")", queueItemIds.toArray(new String[queueItemIds.size()]),
                MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC");
        return cursor;
    }

    /**
     * Both paths give the same result: the newest songs first, at most maxItems rows.
     */
    public static Cursor queryRecentSongs(Context context, int maxItems) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append(MediaStore.Audio.Media.IS_MUSIC).append("=1")
                .append(" AND ").append(MediaStore.Audio.Media.TITLE).append(" != ''")
                .append(" AND ").append(MediaStore.Audio.Media.MIME_TYPE).append(" != 'audio/x-wav'");
        Cursor cursor;
        // From Android O on, the limit and sort go through the Bundle query arguments. Older
        // versions append "limit n" to the sort order string instead, for example "date_added DESC
        // limit 20".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Bundle queryArgs = new Bundle();
            queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, maxItems);
            queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION,
                    ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
            queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS,
                    new String[] { MediaStore.Audio.Media.DATE_ADDED });
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, whereClause.toString());
            // The trailing null is the cancellation signal, which is not used here.
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.getContentUri("external"),
                    new String[]{ MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION,
                            MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID}, queryArgs, null);
        } else
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{ MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM,  MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.ALBUM_ID},
                    whereClause.toString(), null, MediaStore.Audio.Media.DATE_ADDED + " DESC limit " + maxItems);
        return cursor;
    }

    /**
     * albumId is bound as a selection argument rather than spliced into the SQL, and songs come
     * back in track-number order.
     */
    public static Cursor queryAlbumSongs(Context context, String albumId) {
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{ MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM,  MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.AudioColumns.ALBUM_ID},
                MediaStore.Audio.Media.IS_MUSIC + "=1" + " AND " +
                        MediaStore.Audio.Media.TITLE + " != ''" + " AND " +
                        MediaStore.Audio.AudioColumns.ALBUM_ID + "=?" + " AND " +
                        MediaStore.Audio.Media.MIME_TYPE + " != 'audio/x-wav'",
                new String[]{ albumId }, MediaStore.Audio.Media.TRACK);
        return cursor;
    }

    public static Cursor queryArtistSongs(Context context, Long artistId) {
        // An id of -1 turns the id into the text "null", so the clause reads ARTIST_ID=null, which
        // in SQL matches no row and gives an empty cursor. Any other id is inserted as a number.
        String artistIdString = String.valueOf(artistId != -1 ? artistId : null);
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{ MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID},
                MediaStore.Audio.Media.IS_MUSIC + "=1" + " AND " + MediaStore.Audio.Media.TITLE + " != ''" + " AND " + MediaStore.Audio.Media.ARTIST_ID + "=" + artistIdString + " AND " + MediaStore.Audio.Media.MIME_TYPE + " != 'audio/x-wav'", null, MediaStore.Audio.Media.TITLE_KEY);
        return cursor;
    }

    /**
     * Finds songs stored directly in the folder: the first LIKE takes paths under it and the NOT
     * LIKE removes any path with another slash after the folder. For /music/a, /music/a/x.mp3
     * matches and /music/a/b/y.mp3 does not.
     */
    public static Cursor queryFolderSongs(Context context, String filepath) {
        // Single quotes in the path are doubled so the path can sit inside a quoted SQL literal.
        String parameterPath = filepath.replace("'","''");
        // query tracks at the folder
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{ MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM,  MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.AudioColumns.ALBUM_ID},
                MediaStore.Audio.Media.IS_MUSIC + "=1" + " AND " +
                        MediaStore.Audio.Media.TITLE + " != ''" + " AND " +
                        MediaStore.Audio.Media.DATA + " LIKE '" + parameterPath + "/%'" + " AND " +
                        "NOT " + MediaStore.Audio.Media.DATA + " LIKE '" + parameterPath + "/%/%'" + " AND " +
                        MediaStore.Audio.Media.MIME_TYPE + " != 'audio/x-wav'", null, MediaStore.Audio.Media.TITLE_KEY);
        return cursor;
    }

    /**
     * Rows come back in PLAY_ORDER, so the songs keep the playlist's order.
     */
    public static Cursor queryPlaylistSongs(Context context, Long playlistId) {
        StringBuilder whereClause = new StringBuilder();
        whereClause = whereClause.append(MediaStore.Audio.Media.IS_MUSIC).append("=1")
                .append(" AND ").append(MediaStore.Audio.Media.TITLE).append(" != ''")
                .append(" AND ").append(MediaStore.Audio.Media.MIME_TYPE).append(" != 'audio/x-wav'");

        // AUDIO_ID sits in column 0 so cursorToSongs reads the track's media id, and the remaining
        // columns keep the shared song order.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String[]{ MediaStore.Audio.Playlists.Members.AUDIO_ID, MediaStore.Audio.Playlists.Members.TITLE, MediaStore.Audio.Playlists.Members.ARTIST,
                        MediaStore.Audio.Playlists.Members.ALBUM,  MediaStore.Audio.Playlists.Members.DURATION, MediaStore.Audio.Playlists.Members.DATA,
                        MediaStore.Audio.Playlists.Members.ALBUM_ID},
                whereClause.toString(), null,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER);
        return cursor;
    }

    /**
     * Each query word must occur in the playlist name, and results are sorted by name. A blank
     * query leaves the selection as an empty string.
     */
    public static Cursor queryPlaylists(Context context, String query) {
        StringBuilder whereClause = new StringBuilder();
        if (query != null && query.trim().length() > 0) {
            String[] keywords = query.replace("'","''").split("\\s+");
            for (int i = 0; i < keywords.length; i++) {
                whereClause.append(MediaStore.Audio.Playlists.NAME).append(" LIKE ").append("'%").append(keywords[i]).append("%'");
                if (i < keywords.length - 1)
                    whereClause.append(" AND ");
            }
        }
        String whereClauseString = whereClause.toString();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{ MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME, MediaStore.Audio.Playlists.DATA},
                whereClauseString, null,
                MediaStore.Audio.Playlists.NAME);
        return cursor;
    }

    // returns the songs whose file path contains every word of the query in its folder part
    public static Cursor searchFolderPaths(Context context, String query) {
        // This projection has only _ID, DATA and ALBUM_ID, so the cursor must not be passed to
        // cursorToSongs, which reads seven columns.
        StringBuilder whereCause = new StringBuilder();
        whereCause.append(MediaStore.Audio.Media.IS_MUSIC).append("=1")
                .append(" AND ").append(MediaStore.Audio.Media.TITLE).append(" != ''")
                .append(" AND ").append(MediaStore.Audio.Media.MIME_TYPE).append(" != 'audio/x-wav'");
        if (query != null && query.trim().length() > 0) {
            query = query.replace("'", "''");
            String[] keywords = query.split("\\s+");
            for (String keyword : keywords) {
                whereCause.append(" AND ");
                // The pattern '%word%/%' needs the word somewhere before a later slash, which puts
                // it in a folder name. For the word "jazz", /music/jazz/a.mp3 matches while
                // /music/a/jazz.mp3 does not.
                whereCause.append(MediaStore.Audio.Media.DATA).append(" LIKE '%").append(keyword).append("%/%'");
            }
        }

        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{ MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID },
                whereCause.toString(),
                null,
                MediaStore.Audio.Media.TITLE_KEY);
        return cursor;
    }

    /**
     * Each query word must match the title, artist or album, and the words are combined with AND,
     * so "blue train" needs both words, each found in any of the three fields.
     */
    public static Cursor searchTracks(Context context, String query) {
        StringBuilder whereCause = new StringBuilder();
        whereCause.append(MediaStore.Audio.Media.IS_MUSIC).append("=1")
                .append(" AND ").append(MediaStore.Audio.Media.TITLE).append(" != ''")
                .append(" AND ").append(MediaStore.Audio.Media.MIME_TYPE).append(" != 'audio/x-wav'");
        if (query != null && query.trim().length() > 0) {
            query = query.replace("'", "''");
            String[] keywords = query.split("\\s+");
            for (String keyword : keywords) {
                whereCause.append(" AND (");
                whereCause.append(MediaStore.Audio.Media.TITLE).append(" LIKE ").append("'%").append(keyword).append("%'").append(" OR ");
                whereCause.append(MediaStore.Audio.Media.ARTIST).append(" LIKE ").append("'%").append(keyword).append("%'").append(" OR ");
                whereCause.append(MediaStore.Audio.Media.ALBUM).append(" LIKE ").append("'%").append(keyword).append("%'");
                whereCause.append(")");
            }
        }

        // Projects the seven columns in the order cursorToSongs reads them and sorts by title
        // ignoring case.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{ MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM,  MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.ALBUM_ID },
                whereCause.toString(),
                null,
                MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC");
        return cursor;
    }

}
