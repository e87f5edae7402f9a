package app.upnp.browse;

import android.net.Uri;
import android.webkit.MimeTypeMap;

/**
 * File-type lookups for media-server resources, by the extension of their URI.
 */
public class LibraryManager {
    public static LibraryManager instance;

    public static LibraryManager getInstance() {
        if (instance == null) {
            instance = new LibraryManager();
        }
        return instance;
    }

    /** The extension of the URI's path, without the dot; empty when it has none. */
    public static String getFileExtension(String uri) {
        String path = Uri.parse(uri).getPath();
        int dot = path == null ? -1 : path.lastIndexOf('.');
        return dot < 0 || dot < path.lastIndexOf('/') ? "" : path.substring(dot + 1);
    }

    /**
     * The MIME type that the resource's extension names, or null when it names none: the browse
     * screen reads it as the type, plays only "audio" and "video" and shows it beside the item.
     */
    public String findCachedArtUrl(String uri) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension(uri).toLowerCase());
    }
}
