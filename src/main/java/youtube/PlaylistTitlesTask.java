/*
 * Looks up titles and thumbnail URLs for YouTube playlists on a background thread. doInBackground
 * passes its arguments to fetchPlaylistTitles, which joins all ids into one comma-separated id
 * filter and requests the snippet part. It then builds one PlaylistMetaData per returned playlist
 * from its title, chosen thumbnail URL and id. The result is null when the request throws or no
 * response arrives, and an empty list when the response has no items.
 */
package youtube;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import apiclient.YouTubeClient;
import media.PlaylistMetaData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class PlaylistTitlesTask extends AsyncTask<String, Void, ArrayList<PlaylistMetaData>> {
    public YouTubeClient client;

    public PlaylistTitlesTask(YouTubeClient youTubeClient) {
        this.client = youTubeClient;
    }

    @Override
    public ArrayList<PlaylistMetaData> doInBackground(String... params) {
        return fetchPlaylistTitles(params);
    }

    /**
     * The parameter holds playlist ids despite its name; for example "A" and "B" become the single
     * filter value "A,B".
     */
    public ArrayList<PlaylistMetaData> fetchPlaylistTitles(final String... youTubeVideoIds) {
        com.google.api.services.youtube.model.PlaylistListResponse playlistList;
        try {
            playlistList = client.listPlaylists()
                    .setPart(Collections.singletonList("snippet"))
                    .setId(Collections.singletonList(TextUtils.join(",", youTubeVideoIds)))
                    .setFields("items(id,snippet(title,thumbnails/high,thumbnails/standard ))")
                    .setKey("YOUR_API_KEY")
                    .execute();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        if (playlistList == null) {
            Log.e("GetPlaylistTitlesAsyncTask", "Failed to get playlist");
            return null;
        }

        List<com.google.api.services.youtube.model.Playlist> playlists = playlistList.getItems();

        ArrayList<PlaylistMetaData> playlistMetaData = new ArrayList<>();

        if (playlists != null && playlists.size() > 0) {
            for (com.google.api.services.youtube.model.Playlist playlist : playlists) {
                // Stays null when the snippet has no thumbnails, in which case a null URL is
                // stored.
                com.google.api.services.youtube.model.Thumbnail thumbnail = null;
                com.google.api.services.youtube.model.ThumbnailDetails thumbnails = playlist.getSnippet().getThumbnails();
                // Prefer the standard thumbnail, fall back to the high one
                if (thumbnails != null) {
                    if (thumbnails.getStandard() != null) {
                        thumbnail = thumbnails.getStandard();
                    } else {
                        thumbnail = thumbnails.getHigh();
                    }
                }
                // Arguments are title, thumbnail URL or null, and playlist id, in that order.
                playlistMetaData.add(new PlaylistMetaData(playlist.getSnippet().getTitle(),
                        thumbnail != null ? thumbnail.getUrl() : null, playlist.getId()));
            }
        }

        return playlistMetaData;
    }
}
