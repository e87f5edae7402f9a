/*
 * Serves album artwork to Picasso for sci: URIs, decoding each image at a reduced sample size
 * chosen from the request's target size. A request's last path segment is a signed number: zero
 * asks for the playing song, a positive value is a media id and a negative value an album id. Song
 * art comes from a streamed current song's URL or from the picture embedded in the audio file. It
 * falls back to the MediaStore album art for the song's album. Positive ids that yield nothing go
 * into a shared set and are skipped after that.
 */
package app.media;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.norrirex.android.soundseeder.player.PlayerServiceProxy;
import com.norrirex.android.soundseeder.player.model.Song;
import com.norrirex.android.soundseeder.player.model.StreamedSong;

import app.image.ImageSizing;

import com.squareup.picasso.Request;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestHandler;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;

public class AlbumArtLoader extends RequestHandler {

    // media ids whose art could not be loaded are not tried again
    public static final HashSet<Long> failedIds = new HashSet<>();

    /**
     * Puts the id in the path of a sci: URI, which canHandleRequest accepts and load reads back
     * with getLastPathSegment. A null id gives the path null, which fails Long.parseLong in load
     * and so gives no bitmap.
     */
    public static Uri buildSciUri(Long id) {
        return new Uri.Builder().scheme("sci").encodedPath("" + id).build();
    }

    /**
     * Probes by opening a read descriptor on the album art URI for albumId and closing it at once.
     * Any exception, such as no art for that album, means false. Being static synchronized, it
     * locks the class rather than an instance.
     */
    public static synchronized boolean albumArtExists(Context cxt, long albumId) {
        try {
            Uri sAlbumArtUri = Uri.parse("content://media/external/audio/albumart");
            Uri albumArtURI = ContentUris.withAppendedId(sAlbumArtUri, albumId);
            ParcelFileDescriptor parcel = cxt.getContentResolver().openFileDescriptor(albumArtURI, "r");
            if (parcel != null) parcel.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A streamed song with a non-empty stream URL gets that URL itself, which is not sci: and so
     * is not taken by this handler. Any other song gets a sci: URI from its media id, and a null
     * song gets null.
     */
    public static Uri songArtUri(Song song) {
        if (song == null) return null;

        if (song instanceof StreamedSong) {
           StreamedSong streamedSong = (StreamedSong) song;
           if (streamedSong.getStreamUrl() != null && !streamedSong.getStreamUrl().isEmpty()) {
               return Uri.parse(streamedSong.getStreamUrl());
           }
        }

        return buildSciUri(song.mediaId);
    }

    public static Uri buildHttpUri(String host, String path) {
        // Port 5353 is fixed into the authority, and a null path becomes 0.
        return new Uri.Builder().scheme("http").encodedAuthority(host + ":5353").encodedPath(path == null ? "0" : path).build();
    }

    public AlbumArtLoader() {
    }

    /**
     * Any exception, such as a non-numeric segment or no current song when the id is 0, is
     * swallowed and yields a Result with a null bitmap. Example: a segment of -12 loads album art
     * for album 12, while 12 loads song art for media id 12.
     */
    @Override
    public RequestHandler.Result load(Request req, int inSampleSize) {

        int reqWidth = req.targetWidth;
        int reqHeight = req.targetHeight;

        String albumIdText = req.uri.getLastPathSegment();

        Bitmap albumArt = null;

        try {
            final Long id = Long.parseLong(albumIdText);

            if (id == 0) { // asking for art for current song
                albumArt = loadSongArt(reqWidth, reqHeight, PlayerServiceProxy.getCurrentSong().mediaId);
            } else if (id > 0) {
                // Check, load and add run under one lock on the shared set, so two requests for
                // the same id cannot both miss the set and both load.
                synchronized (failedIds) {
                    if (!failedIds.contains(id)) {
                        albumArt = loadSongArt(reqWidth, reqHeight, id);
                        if (albumArt == null) failedIds.add(id);
                    }
                }
            } else {
                // negative ids stand for album ids
                albumArt = loadAlbumArt(reqWidth, reqHeight, -id);
            }
        } catch (Exception ex) {}

        return new RequestHandler.Result(albumArt, Picasso.LoadedFrom.DISK);
    }

    /**
     * Load song artwork
     * @param attemptedWith media id of the song, or 0 for the current song
     * */
    public synchronized Bitmap loadSongArt(int reqWidth, int reqHeight, Long attemptedWith) {

        // When attemptedWith is 0 or equals the playing song's media id, art comes from that
        // song's stream or its own URI and album id. Otherwise MediaStore is queried by _ID. Every
        // exception is swallowed and yields null.
        if (attemptedWith == null) return null;
        Bitmap bitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 1 is full resolution; each real decode below replaces it with a
        // computed value first.
        options.inSampleSize = 1;

        try {
            Uri songUri = null;
            Long albumId = null;

            Song currentSong = PlayerServiceProxy.getCurrentSong();

            // Comparing with the playing song's mediaId sends a request by id for the current song
            // down the same route as a request with 0. With 0 and nothing playing, the method
            // returns null.
            if (attemptedWith == 0 || (currentSong != null && Long.valueOf(attemptedWith).equals(currentSong.mediaId))) {
                if (currentSong == null) return null;

                if (currentSong instanceof StreamedSong && ((StreamedSong) currentSong).getStreamUrl() != null && !((StreamedSong) currentSong).getStreamUrl().isEmpty()) {

                    StreamedSong streamedSong = (StreamedSong) currentSong;
                    InputStream is = null;

                    HttpURLConnection urlConnection = null;

                    try {
                        // This first pass only fills the bounds in options. It consumes the
                        // stream, so the second pass opens a fresh one.
                        options.inJustDecodeBounds = true;

                        // android.resource URLs open through the service's content resolver.
                        // Anything else is fetched with HttpURLConnection, using a 2 s connect and
                        // 5 s read timeout.
                        if (streamedSong.getStreamUrl().startsWith("android.resource")) {
                            is = PlayerServiceProxy.service.getContentResolver().openInputStream(Uri.parse(streamedSong.getStreamUrl()));
                        } else {
                            URL url = new URL(streamedSong.getStreamUrl());

                            urlConnection = (HttpURLConnection) url.openConnection();

                            urlConnection.setConnectTimeout(2000);
                            urlConnection.setReadTimeout(5000);

                            is = (InputStream) urlConnection.getContent();
                        }


                        BitmapFactory.decodeStream(is, null, options);
                    } catch (Exception e) {
                        // Clearing the URL on failure skips the second pass, and later calls no
                        // longer use this URL.
                        streamedSong.setStreamUrl(null);
                    } finally {
                        if (urlConnection != null) urlConnection.disconnect();
                        if (is != null) try {is.close();} catch (IOException e) {}
                    }

                    // the size is known now, so decode the stream again with the sample size
                    if (streamedSong.getStreamUrl() != null) {
                        options.inSampleSize = ImageSizing.calculateInSampleSize(options, reqHeight, reqWidth);
                        options.inJustDecodeBounds = false;

                        try {
                            if (streamedSong.getStreamUrl().startsWith("android.resource")) {
                                is = PlayerServiceProxy.service.getContentResolver().openInputStream(Uri.parse(streamedSong.getStreamUrl()));
                            } else {
                                URL url = new URL(streamedSong.getStreamUrl());

                                urlConnection = (HttpURLConnection) url.openConnection();

                                urlConnection.setConnectTimeout(2000);
                                urlConnection.setReadTimeout(5000);

                                is = (InputStream) urlConnection.getContent();
                            }

                            // If this pass fails, the URL is cleared and control falls through
                            // with songUri and albumId still null, so null is returned with no
                            // album fallback.
                            return BitmapFactory.decodeStream(is, null, options);
                        } catch (Exception ex) {
                            streamedSong.setStreamUrl(null);
                        } finally {
                            if (urlConnection != null) urlConnection.disconnect();
                            if (is != null) try {is.close();} catch (IOException e) {}
                        }
                    }
                } else if (!(currentSong instanceof StreamedSong)) {
                    songUri = currentSong.getUri();
                    albumId = currentSong.albumId;
                }
            } else {
                final String[] cursor_cols = { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID };

                final Context context = PlayerServiceProxy.service;

                if (context == null) return null;

                // attemptedWith is a Long, so the selection is a plain number, e.g. _ID=42.
                final String where = MediaStore.Audio.Media._ID + "=" + attemptedWith;
                final Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor_cols, where, null, null);

                // Only the first row is read, and the cursor is closed on both paths. No row means
                // null, with no album fallback.
                if (cursor != null && cursor.moveToFirst()) {
                    try {
                        songUri = Uri.fromFile(new File(cursor.getString(0)));
                        albumId = cursor.getLong(1);
                    } finally {
                        cursor.close();
                    }
                } else {
                    if (cursor != null) cursor.close();
                    return null;
                }
            }

            if (songUri != null && !songUri.toString().isEmpty() && !"/".equals(songUri.getPath())) {
                // no point trying to get art for HTTP songs
                options.inJustDecodeBounds = true;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                byte[] art;
                try {
                    if (!"http".equals(songUri.getScheme())) retriever.setDataSource(PlayerServiceProxy.service.getApplicationContext(), songUri);

                    art = retriever.getEmbeddedPicture();
                } finally {
                    retriever.release();
                }

                if (art != null) {
                    // The same two-pass decode as for streams, here over the embedded picture
                    // bytes: bounds first, then the image at the computed sample size.
                    BitmapFactory.decodeByteArray(art, 0, art.length, options); // get the size
                    options.inSampleSize = ImageSizing.calculateInSampleSize(options, reqHeight, reqWidth);
                    options.inJustDecodeBounds = false;

                    bitmap = BitmapFactory.decodeByteArray(art, 0, art.length, options);
                }
            }

            // Album art is tried whenever an album id is known and no bitmap came from the
            // embedded picture.
            if (bitmap == null && albumId != null) bitmap = loadAlbumArt(reqWidth, reqHeight, albumId);
        } catch (Exception ex) {
        }
        return bitmap;
    }

    @Override
    public boolean canHandleRequest(Request req) {
        return "sci".equals(req.uri.getScheme());
    }

    /**
     * Decodes the MediaStore album art for albumId through the service's content resolver, bounds
     * first and then at the computed sample size. The early null returns still close the
     * descriptor in finally, and any exception gives null.
     */
    public synchronized Bitmap loadAlbumArt(int reqWidth, int reqHeight, long albumId) {
        Bitmap bitmap = null;
        ParcelFileDescriptor parcel = null;

        try {
            Uri sAlbumArtUri = Uri.parse("content://media/external/audio/albumart");
            Uri albumArtURI = ContentUris.withAppendedId(sAlbumArtUri, albumId);

            parcel = PlayerServiceProxy.service.getContentResolver().openFileDescriptor(albumArtURI, "r");

            if (parcel == null) return null;

            FileDescriptor fileDescriptor = parcel.getFileDescriptor();

            if (fileDescriptor == null) return null;

            BitmapFactory.Options options = new BitmapFactory.Options();

            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            options.inSampleSize = ImageSizing.calculateInSampleSize(options, reqHeight, reqWidth);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        } catch (Exception ex) {
        } finally {
            try {
                if (parcel != null) parcel.close();
            } catch (IOException ex) {
            }
        }

        return bitmap;
    }
}
