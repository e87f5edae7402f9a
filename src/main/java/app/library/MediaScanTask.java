/*
 * Reads songs from the media store through MediaQuery, reduces them to per-folder, per-genre and
 * per-artist summaries, and writes these to the shared MediaLibraryDb cache on a background
 * thread. doInBackground runs three stages in a fixed order: folders, then genres, then artists.
 * It saves each stage before starting the next and publishes that stage's entry count as progress.
 * Each stage picks a representative album by probing album ids with AlbumArtLoader and keeping the
 * first one that has artwork.
 */
package app.library;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.norrirex.android.soundseeder.player.model.Song;

import app.media.AlbumArtLoader;
import app.model.FileItem;
import app.model.LibraryEntry;
import app.model.Track;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

/**
 * Scans the media store for folders, genres and artists and caches them in {@link MediaLibraryDb}.
 */
public abstract class MediaScanTask extends AsyncTask<Void, Integer, Void> {

    public Context context;

    public MediaScanTask(Context context) {
        this.context = context;
    }

    /**
     * Collects every artist for which one of its albums has artwork, paired with that album's id.
     */
    public static List<LibraryEntry> loadArtists(Context context) {
        ArrayList<LibraryEntry> artists = new ArrayList<>();
        Cursor cursor = MediaQuery.queryArtists(context, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String artistId = cursor.getString(0);
                if (artistId != null) {
                    List<Song> songs = MediaQuery.getArtistSongs(context, Long.valueOf(artistId));
                    // Albums already probed without art are skipped, so an album shared by many
                    // songs is checked once per artist. For songs on albums 5, 5 and 7, where only
                    // 7 has art, album 5 is probed once and album 7 is chosen.
                    HashSet<Long> checkedAlbums = new HashSet<>();
                    Long albumId = null;
                    for (Song song : songs) {
                        if (song.albumId == null || checkedAlbums.contains(song.albumId)) {
                            continue;
                        }
                        if (AlbumArtLoader.albumArtExists(context, song.albumId)) {
                            albumId = song.albumId;
                            break;
                        }
                        checkedAlbums.add(song.albumId);
                    }
                    // Artists with no album that has artwork are left out of the result entirely.
                    if (albumId != null) {
                        artists.add(new LibraryEntry(artistId, null, null, null, albumId));
                    }
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return artists;
    }

    /**
     * Groups all songs by their parent folder, counting songs and picking an album with artwork per folder.
     */
    public final List<FileItem> loadFolders(Context context) {
        ArrayList<FileItem> folders = new ArrayList<>();
        // The TreeMap keyed by parent path returns folders in sorted path order, for example
        // /music/a before /music/b.
        TreeMap<String, Integer> songCounts = new TreeMap<>();
        HashMap<String, Long> folderAlbums = new HashMap<>();
        Cursor cursor = MediaQuery.searchFolderPaths(context, null);
        if (cursor != null && cursor.moveToFirst()) {
            try {
                // This set is shared by all folders, so an album id is probed at most once in the
                // whole scan. A later folder whose songs come from an already-probed album does
                // not get that album.
                HashSet<Long> checkedAlbums = new HashSet<>();
                do {
                    // Column 1 holds the file path and column 2 its album id; a song at
                    // /music/rock/x.mp3 counts toward /music/rock.
                    String path = cursor.getString(1);
                    if (path != null) {
                        String parent = new File(path).getParent();
                        if (parent != null) {
                            // Probing stops for a folder once it has an album; until then, each
                            // new song's album is tried.
                            if (!folderAlbums.containsKey(parent)) {
                                Long albumId = cursor.getLong(2);
                                if (!checkedAlbums.contains(albumId) && AlbumArtLoader.albumArtExists(context, albumId)) {
                                    folderAlbums.put(parent, albumId);
                                }
                                checkedAlbums.add(albumId);
                            }
                            Integer count = songCounts.get(parent);
                            if (count == null) {
                                count = 0;
                            }
                            songCounts.put(parent, count + 1);
                        }
                    }
                } while (cursor.moveToNext());
            } catch (IllegalStateException e) {
                // keep the folders collected so far
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        for (String folder : songCounts.keySet()) {
            int count = songCounts.get(folder);
            // Folders in which no album had art get a null album id.
            folders.add(new FileItem(folder, count, folderAlbums.get(folder)));
        }
        return folders;
    }

    /**
     * Collects every genre that has songs, with its song count and an album that has artwork, if any.
     */
    public final List<Track> loadGenres(Context context) {
        ArrayList<Track> genres = new ArrayList<>();
        Cursor cursor = MediaQuery.queryGenres(context, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String genreId = cursor.getString(0);
                if (genreId != null) {
                    String genreName = cursor.getString(1);
                    List<Song> songs = MediaQuery.getGenreSongs(context, Long.valueOf(genreId));
                    int size = songs.size();
                    // Genres with no songs are dropped; unlike artists, genres without artwork are
                    // kept with a null album id.
                    if (size != 0) {
                        HashSet<Long> checkedAlbums = new HashSet<>();
                        Long albumId = null;
                        for (Song song : songs) {
                            if (song.albumId == null || checkedAlbums.contains(song.albumId)) {
                                continue;
                            }
                            if (AlbumArtLoader.albumArtExists(context, song.albumId)) {
                                albumId = song.albumId;
                                break;
                            }
                            checkedAlbums.add(song.albumId);
                        }
                        genres.add(new Track(genreId, genreName, size, albumId, null));
                    }
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return genres;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public Void doInBackground(Void... params) {
        // The stages run in sequence on one shared helper. An exception in any stage is printed
        // and ends the run, so earlier stages stay saved and later ones are not written.
        MediaLibraryDb db = MediaLibraryDb.getInstance(context);
        try {
            List<FileItem> folders = loadFolders(context);
            db.saveFolders(folders);
            // Progress values are the entry counts of the stage just saved, not a percentage.
            publishProgress(folders.size());
            List<Track> genres = loadGenres(context);
            db.saveGenres(genres);
            publishProgress(genres.size());
            List<LibraryEntry> artists = loadArtists(context);
            for (LibraryEntry artist : artists) {
                // Each artist is saved in its own transaction, with the artist id and album id
                // read back from parentId and dateAdded.
                db.saveArtistAlbum(artist.parentId, artist.dateAdded);
            }
            publishProgress(artists.size());
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
