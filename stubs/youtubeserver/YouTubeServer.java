// Stand-in for YouTube, for runs and tests on this machine: an HTTP server on 127.0.0.1 that answers
// the Data API v3's videos.list, playlists.list and playlistItems.list in the API's JSON shape from its
// own small catalogue, and serves each video's watch page (its streams, for the youtubeExtractor
// stand-in), the video's one stream (itag 18; its sound is a WAV of the video's length) and the
// thumbnails. start() points the app's YouTube settings at it: the system properties youtube.api,
// youtube.host, youtube.img and youtube.ytimg.
package youtubeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YouTubeServer implements HttpHandler {
    public static final String[] SETTINGS = {"youtube.api", "youtube.host", "youtube.img", "youtube.ytimg"};
    /** Video id (11 characters, as on YouTube), title, channel, length in seconds. */
    public static final String[][] VIDEOS = {
            {"seedTone440", "Morning Tone", "Seeder Sounds", "3"},
            {"seedTone523", "Low Hum", "Seeder Sounds", "4"},
            {"seedTone660", "Evening Chime", "Quiet Channel", "65"},
    };
    /** Playlist id, title, the ids of its videos. */
    public static final String[][] PLAYLISTS = {
            {"PLseederSessions", "Seeder Sessions", "seedTone440,seedTone523,seedTone660"},
    };
    public static final int RATE = 8000;
    /** A 1x1 PNG, the thumbnail of every video and playlist. */
    public static final byte[] THUMBNAIL = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkaPhfDwAE/wH+8mN3RwAAAABJRU5ErkJggg==");

    public final HttpServer http;
    public final String url;

    public YouTubeServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this);
        url = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Starts a server and points the app's YouTube settings at it. */
    public static YouTubeServer start() throws IOException {
        YouTubeServer server = new YouTubeServer();
        server.http.start();
        System.setProperty("youtube.api", server.url + "/");
        for (int i = 1; i < SETTINGS.length; i++) {
            System.setProperty(SETTINGS[i], server.url);
        }
        return server;
    }

    public void stop() {
        http.stop(0);
        for (String setting : SETTINGS) {
            System.clearProperty(setting);
        }
    }

    public static String[] video(String id) {
        for (String[] video : VIDEOS) {
            if (video[0].equals(id)) {
                return video;
            }
        }
        return null;
    }

    public String streamUrl(String id) {
        return url + "/stream/" + id;
    }

    /** The video's sound: 16-bit mono PCM WAV, a sine tone whose pitch is in the id. */
    public static byte[] wav(String id) {
        int samples = RATE * Integer.parseInt(video(id)[3]);
        double hz = Integer.parseInt(id.substring(8));
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(2 * RATE).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * samples);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / RATE)));
        }
        return b.array();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        try {
            if (path.equals("/youtube/v3/videos")) {
                reply(exchange, "application/json", videos(query).toString().getBytes("UTF-8"));
            } else if (path.equals("/youtube/v3/playlists")) {
                reply(exchange, "application/json", playlists(query).toString().getBytes("UTF-8"));
            } else if (path.equals("/youtube/v3/playlistItems")) {
                reply(exchange, "application/json", playlistItems(query).toString().getBytes("UTF-8"));
            } else if (path.equals("/watch") && video(query.get("v")) != null) {
                reply(exchange, "text/html", watchPage(query.get("v")).getBytes("UTF-8"));
            } else if (path.startsWith("/stream/") && video(path.substring(8)) != null) {
                reply(exchange, "audio/wav", wav(path.substring(8)));
            } else if (path.startsWith("/vi/") && path.endsWith(".jpg")) {
                // Any path under /vi/ that ends in .jpg, whatever the id, gets the same 1x1 PNG,
                // labelled image/png.
                reply(exchange, "image/png", THUMBNAIL);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(500, -1);
        }
        exchange.close();
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static List<String> ids(String value) {
        return value == null ? Arrays.<String>asList() : Arrays.asList(value.split(","));
    }

    private JSONObject thumbnails(String id) throws JSONException {
        return new JSONObject()
                .put("high", new JSONObject().put("url", url + "/vi/" + id + "/hqdefault.jpg"))
                .put("standard", new JSONObject().put("url", url + "/vi/" + id + "/sddefault.jpg"));
    }

    /** videos.list: the snippet and contentDetails parts of the videos named by id. */
    private JSONObject videos(Map<String, String> query) throws JSONException {
        JSONArray items = new JSONArray();
        // With no part parameter, each item carries only kind and id. The Data API instead rejects
        // a videos.list request that has no part.
        String part = query.containsKey("part") ? query.get("part") : "";
        for (String id : ids(query.get("id"))) {
            String[] video = video(id);
            if (video == null) {
                continue;
            }
            JSONObject item = new JSONObject().put("kind", "youtube#video").put("id", id);
            if (part.contains("snippet")) {
                item.put("snippet", new JSONObject().put("title", video[1]).put("channelTitle", video[2])
                        .put("thumbnails", thumbnails(id)));
            }
            if (part.contains("contentDetails")) {
                int s = Integer.parseInt(video[3]);
                item.put("contentDetails", new JSONObject().put("duration",
                        "PT" + (s >= 3600 ? s / 3600 + "H" : "") + (s % 3600 >= 60 ? s % 3600 / 60 + "M" : "") + s % 60 + "S"));
            }
            items.put(item);
        }
        // The reply has no etag or pageInfo, both of which Data API list responses carry.
        return new JSONObject().put("kind", "youtube#videoListResponse").put("items", items);
    }

    /** playlists.list: the snippet (title, thumbnails) of the playlists named by id. */
    private JSONObject playlists(Map<String, String> query) throws JSONException {
        JSONArray items = new JSONArray();
        for (String id : ids(query.get("id"))) {
            for (String[] playlist : PLAYLISTS) {
                if (playlist[0].equals(id)) {
                    items.put(new JSONObject().put("kind", "youtube#playlist").put("id", id).put("snippet",
                            new JSONObject().put("title", playlist[1]).put("thumbnails", thumbnails(playlist[2].split(",")[0]))));
                }
            }
        }
        return new JSONObject().put("kind", "youtube#playlistListResponse").put("items", items);
    }

    /** playlistItems.list: the first maxResults (default 5) videos of the playlist, in order. */
    private JSONObject playlistItems(Map<String, String> query) throws JSONException {
        JSONArray items = new JSONArray();
        // Any maxResults is taken as given, where the Data API accepts only 0 to 50. An unknown or
        // missing playlistId gives an empty items list rather than the API's not-found error.
        int max = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : 5;
        for (String[] playlist : PLAYLISTS) {
            List<String> videos = ids(playlist[2]);
            for (int i = 0; playlist[0].equals(query.get("playlistId")) && i < videos.size() && i < max; i++) {
                // Each item's snippet holds only position and resourceId. Its id is the playlist
                // id followed by the index, for example PLseederSessions0, rather than an id
                // issued by the API.
                items.put(new JSONObject().put("kind", "youtube#playlistItem").put("id", playlist[0] + i).put("snippet",
                        new JSONObject().put("position", i).put("resourceId",
                                new JSONObject().put("kind", "youtube#video").put("videoId", videos.get(i)))));
            }
        }
        return new JSONObject().put("kind", "youtube#playlistItemListResponse").put("items", items);
    }

    /** The watch page: its player response names the video's author and its stream. */
    private String watchPage(String id) throws JSONException {
        String[] video = video(id);
        // The single format has a plain url with no signatureCipher and is labelled video/mp4,
        // while the /stream path answers with audio/wav.
        JSONObject response = new JSONObject()
                .put("videoDetails", new JSONObject().put("videoId", id).put("title", video[1])
                        .put("author", video[2]).put("lengthSeconds", video[3]))
                .put("streamingData", new JSONObject().put("formats", new JSONArray().put(new JSONObject()
                        .put("itag", 18).put("mimeType", "video/mp4").put("url", streamUrl(id)))));
        return "<html><body><script>var ytInitialPlayerResponse = " + response + ";</script></body></html>";
    }
}
