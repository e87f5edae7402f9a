/*
 * Fetches title and duration for a batch of YouTube videos on a background thread and turns each
 * into a StreamedSongYT. fetchVideoMetadata joins the ids into one comma-separated filter and
 * requests snippet and content details. For each returned video it sets the id, the title, an
 * image URL built from the id, and a duration in milliseconds from YouTubeUrls.parseDuration. It
 * returns null when the request throws or gets no response, and an empty list when no items come
 * back.
 */
package youtube;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import apiclient.YouTubeClient;
import com.norrirex.android.soundseeder.player.model.StreamedSongYT;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class VideoMetaDataTask extends AsyncTask<String, Void, ArrayList<StreamedSongYT>> {
    public static final Long maxResults = 50L;
    public YouTubeClient client;

    public VideoMetaDataTask(YouTubeClient youTubeClient) {
        this.client = youTubeClient;
    }

    @Override
    public ArrayList<StreamedSongYT> doInBackground(String... params) {
        return fetchVideoMetadata(params);
    }

    public ArrayList<StreamedSongYT> fetchVideoMetadata(final String... youTubeVideoIds) {
        com.google.api.services.youtube.model.VideoListResponse videoList;
        try {
            videoList = client.listVideos()
                    .setPart(Collections.singletonList("snippet,contentDetails"))
                    .setId(Collections.singletonList(TextUtils.join(",", youTubeVideoIds)))
                    .setFields("items(id,snippet(title,thumbnails/high,thumbnails/standard),contentDetails/duration)")
                    .setMaxResults(maxResults)
                    .setKey("YOUR_API_KEY")
                    .execute();
        } catch (IOException e) {
            // Logs the joined ids so the failed batch can be identified.
            Log.e("YT-IDs:", TextUtils.join(",", youTubeVideoIds));
            e.printStackTrace();
            return null;
        }

        if (videoList == null) {
            Log.e("GetVideoMetaDataAsyncTask", "Failed to get video");
            return null;
        }

        List<com.google.api.services.youtube.model.Video> videos = videoList.getItems();

        ArrayList<StreamedSongYT> videoMetaData = new ArrayList<StreamedSongYT>();

        if (videos != null && videos.size() > 0) {
            for (com.google.api.services.youtube.model.Video video : videos) {
                StreamedSongYT streamedSong = new StreamedSongYT();
                streamedSong.setYoutubeUrl(video.getId());
                streamedSong.title = video.getSnippet().getTitle();
                // The image host can be overridden by the youtube.img system property; id abc
                // yields the path /vi/abc/sd1.jpg under that host.
                streamedSong.setStreamUrl(System.getProperty("youtube.img", "https://img.youtube.com") + "/vi/" + video.getId() + "/sd1.jpg");
                // Duration arrives as an ISO 8601 string such as PT4M13S, which parses to 253000
                // ms.
                streamedSong.setDuration(YouTubeUrls.parseDuration(video.getContentDetails().getDuration()));
                videoMetaData.add(streamedSong);
            }
        }

        return videoMetaData;
    }
}
