package apiclient;

import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.youtube.YouTube;

import java.io.IOException;
import java.util.Collections;

/**
 * The YouTube Data API client of the youtube tasks: each list request starts with the part
 * "snippet". The API's root URL is the system property "youtube.api" (default: the API's own).
 */
public class YouTubeClient {
    public final YouTube youtube;

    public YouTubeClient(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer initializer) {
        youtube = new YouTube.Builder(transport, jsonFactory, initializer)
                .setRootUrl(System.getProperty("youtube.api", YouTube.DEFAULT_ROOT_URL))
                .build();
    }

    public YouTube.PlaylistItems.List listPlaylistItems() throws IOException {
        return youtube.playlistItems().list(Collections.singletonList("snippet"));
    }

    public YouTube.Playlists.List listPlaylists() throws IOException {
        return youtube.playlists().list(Collections.singletonList("snippet"));
    }

    public YouTube.Videos.List listVideos() throws IOException {
        return youtube.videos().list(Collections.singletonList("snippet"));
    }
}
