/*
 * Turns a batch of URIs into one flat list of playback entries on a background thread.
 * doInBackground hands its arguments to parseUris, which picks a branch from each URI's scheme.
 * Network and file URIs are told apart by their path suffix, and content URIs by their MIME type.
 * Playlists are opened as streams and expanded by MediaQuery's parsers, and anything else becomes
 * a single Song. An error on one URI is logged, that URI adds nothing, and the rest are still
 * processed.
 */
package app.library;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.norrirex.android.soundseeder.player.model.Song;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public abstract class PlaylistLoader extends AsyncTask {

    /**
     * Used by every branch to resolve and build songs; if it is null, onPreExecute cancels the
     * task before the background work runs.
     */
    public final Context context;
    /**
     * Read only for content URIs: when true, the song is built at once with Song.fromUri instead
     * of through the listener constructor.
     */
    public boolean resolveEagerly = false;
    /**
     * Handed to the Song constructor for network and non-eager content URIs.
     */
    public Song.ResolveListener source;

    public PlaylistLoader(Context con) {
        context = con;
    }

    public PlaylistLoader(Context con, boolean eager) {
        context = con;
        resolveEagerly = eager;
    }

    /**
     * Entries keep input order, and a playlist's entries take the playlist's place; for example,
     * [a.mp3, b.m3u holding 3 tracks] yields 4 entries.
     */
    public ArrayList parseUris(Uri... uris) {
        ArrayList parsedQueue = new ArrayList<>();
        InputStream content;
        for (Uri uri : uris) {
            String scheme = uri.getScheme();
            // A URI without a scheme is skipped, and later URIs are still processed.
            if (scheme == null) {
                continue;
            }
            // The scheme match ignores case, and schemes not listed fall out of the switch, so
            // they add nothing.
            switch (scheme.toLowerCase()) {
                case "http":
                case "https":
                case "ftp":
                case "mms":
                    // Reset for each URI so that finally closes only the stream opened for this
                    // URI.
                    content = null;
                    try {
                        String u = uri.toString();
                        if (u.toLowerCase().endsWith(".m3u") || u.toLowerCase().endsWith(".m3u8")) {
                            content = (InputStream) new URL(u).getContent();
                            parsedQueue.addAll(MediaQuery.parseM3u(u, content, context));
                        } else if (u.toLowerCase().endsWith("pls")) {
                            content = (InputStream) new URL(u).getContent();
                            parsedQueue.addAll(MediaQuery.parsePls(u, content, context));
                        } else {
                            // A plain remote media URL is not fetched here; it is wrapped as a
                            // song with the listener.
                            parsedQueue.add(new Song(Uri.parse(u), context, source));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        close(content);
                    }
                    break;
                case "file":
                    content = null;
                    try {
                        // The bare path is used both for the suffix test and as the base handed to
                        // the playlist parser.
                        String uristring = uri.getPath();
                        if (uristring.toLowerCase().endsWith(".m3u") || uristring.toLowerCase().endsWith(".m3u8")) {
                            content = context.getContentResolver().openInputStream(uri);
                            parsedQueue.addAll(MediaQuery.parseM3u(uristring, content, context));
                        } else if (uristring.toLowerCase().endsWith(".pls")) {
                            content = context.getContentResolver().openInputStream(uri);
                            parsedQueue.addAll(MediaQuery.parsePls(uristring, content, context));
                        } else {
                            parsedQueue.add(new Song(uri.getPath(), null));
                        }
                    } catch (Exception e) {
                        Log.e("SongFragment", "GetFileFromNetworkTask", e);
                    } finally {
                        close(content);
                    }
                    break;
                case "content":
                    content = null;
                    try {
                        // A null type from the resolver falls through to the single-song branch.
                        String type = context.getContentResolver().getType(uri);
                        if ("audio/mpegurl".equals(type)) {
                            content = context.getContentResolver().openInputStream(uri);
                            // A content URI has no path, so the parser gets an empty base.
                            parsedQueue.addAll(MediaQuery.parseM3u("", content, context));
                        } else if ("audio/x-scpls".equals(type)) {
                            content = context.getContentResolver().openInputStream(uri);
                            parsedQueue.addAll(MediaQuery.parsePls("", content, context));
                        } else {
                            parsedQueue.add(resolveEagerly ? Song.fromUri(uri, context) : new Song(uri, context, source));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        close(content);
                    }
                    break;
            }
        }
        return parsedQueue;
    }

    /** Closes a playlist stream that was opened, ignoring a failure to close. */
    private static void close(InputStream content) {
        if (content != null) {
            try {
                content.close();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public Object doInBackground(Object[] params) {
        // Runs off the main thread, so the network and stream reads in parseUris don't block the
        // UI.
        return parseUris((Uri[]) params);
    }

    @Override
    public void onPreExecute() {
        if (context == null) {
            cancel(true);
        }
    }
}
