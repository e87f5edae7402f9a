/*
 * Each extract call starts its own thread and posts the result to the main looper, so callers get
 * it on the main thread.
 */
package at.huber.youtubeExtractor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Stand-in for android-youtubeExtractor's YouTubeExtractor (JitPack only, not served). It reads the
 * watch page of a video, takes the player response JSON out of it and hands the streams (by itag)
 * and the video's details to onExtractionComplete on the main thread, or null when that fails.
 * The host is the system property "youtube.host" (default https://www.youtube.com).
 */
public abstract class YouTubeExtractor {
    private static final Pattern VIDEO_ID = Pattern.compile("(?:v=|youtu\\.be/|/embed/|/shorts/)([\\w-]{11})");
    private static final Pattern PLAYER_RESPONSE = Pattern.compile("ytInitialPlayerResponse\\s*=\\s*(\\{.+?\\})\\s*;\\s*(?:var|</script>)", Pattern.DOTALL);

    public final Context context;

    public YouTubeExtractor(Context context) {
        this.context = context;
    }

    /** onExtractionComplete: files maps itag to stream, or is null on failure. */
    public abstract void onExtractionComplete(SparseArray files, VideoMeta meta);

    /** extract(url, parseDashManifest, includeWebM). */
    public void extract(final String url, boolean parseDashManifest, final boolean includeWebM) {
        new Thread("YouTubeExtractor") {
            @Override
            public void run() {
                SparseArray files = null;
                VideoMeta meta = null;
                try {
                    // A link, or the bare video id.
                    Matcher id = VIDEO_ID.matcher(url);
                    String videoId = id.find() ? id.group(1) : url.matches("[\\w-]{11}") ? url : null;
                    if (videoId != null) {
                        String host = System.getProperty("youtube.host", "https://www.youtube.com");
                        Matcher m = PLAYER_RESPONSE.matcher(read(host + "/watch?v=" + videoId));
                        if (m.find()) {
                            JSONObject response = new JSONObject(m.group(1));
                            JSONObject details = response.optJSONObject("videoDetails");
                            meta = new VideoMeta(details != null ? details.optString("author", "") : "");
                            files = new SparseArray();
                            JSONObject streaming = response.getJSONObject("streamingData");
                            for (String key : new String[]{"formats", "adaptiveFormats"}) {
                                JSONArray list = streaming.optJSONArray(key);
                                for (int i = 0; list != null && i < list.length(); i++) {
                                    JSONObject f = list.getJSONObject(i);
                                    Format format = Format.forItag(f.getInt("itag"));
                                    // Only formats that carry a plain url field are kept. Streams
                                    // signed with a cipher are skipped here, whereas the library
                                    // deciphers them.
                                    if (format != null && f.has("url") && (includeWebM || !"webm".equals(format.getExt()))) {
                                        files.put(f.getInt("itag"), new YtFile(format, f.getString("url")));
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    files = null;
                }
                final SparseArray result = files;
                final VideoMeta details = meta;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onExtractionComplete(result, details);
                    }
                });
            }
        }.start();
    }

    private static String read(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
