/*
 * Fetches the video ids of one YouTube playlist on a background thread. doInBackground forwards
 * its arguments to fetchPlaylistVideoIds, which sends a single list request for the snippet part
 * and copies each item's resource video id into an array. It returns null when the request throws
 * or gets no response, and an empty array when the response has no items.
 */
package youtube;

import android.os.AsyncTask;
import android.util.Log;

import apiclient.YouTubeClient;

import java.io.IOException;
import java.util.Collections;

public abstract class PlaylistItemsTask extends AsyncTask<String, Void, String[]> {

    /**
     * Sent as the page size; no page token is ever sent, so only the first page of at most 50
     * items is read.
     */
    public static final Long maxResults = 50L;

    public YouTubeClient client;

    public PlaylistItemsTask(YouTubeClient client) {
        this.client = client;
    }

    @Override
    public String[] doInBackground(String... params) {
        return fetchPlaylistVideoIds(params);
    }

    public String[] fetchPlaylistVideoIds(final String... youTubePlaylistIds) {
        // Only the first argument is used; a call with no arguments throws
        // ArrayIndexOutOfBoundsException.
        String playlistId = youTubePlaylistIds[0];
        com.google.api.services.youtube.model.PlaylistItemListResponse playlistItemsList;
        try {
            playlistItemsList = client.listPlaylistItems()
                    .setPart(Collections.singletonList("snippet"))
                    .setPlaylistId(playlistId)
                    .setFields("items(id,snippet(resourceId/videoId))")
                    .setMaxResults(maxResults)
                    .setKey("YOUR_API_KEY")
                    .execute();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        if (playlistItemsList == null) {
            Log.e("GetPlaylistAsyncTask", "Failed to get playlist");
            return null;
        }

        if (playlistItemsList.getItems() == null) {
            return new String[0];
        }

        String[] ids = new String[playlistItemsList.getItems().size()];
        int i = 0;
        for (com.google.api.services.youtube.model.PlaylistItem item : playlistItemsList.getItems()) {
            ids[i] = item.getSnippet().getResourceId().getVideoId();
            i++;
        }

        return ids;
    }
}
