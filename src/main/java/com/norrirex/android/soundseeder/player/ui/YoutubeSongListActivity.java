/*
 * Builds a song list from a YouTube link shared in through Intent.EXTRA_TEXT and offers a
 * long-press menu of play, queue and download actions. getSongsFromExtras recognises either a
 * single-video link or a playlist link and starts background tasks on a YouTubeClient. In those
 * cases it returns null, and the songs arrive later through setSongs from the task callbacks. Any
 * other input gets an empty list back at once. The header starts as fixed text and, for playlists,
 * is replaced by the playlist title and cover once the title task returns.
 */
package com.norrirex.android.soundseeder.player.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.norrirex.android.soundseeder.player.PlayerServiceProxy;
import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.model.Song;

import app.adapter.BaseItemAdapter;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.norrirex.android.soundseeder.player.model.StreamedSongYT;
import com.squareup.picasso.Picasso;

import apiclient.YouTubeClient;

import app.library.MediaLibraryDb;

import app.playback.SongDownloader;

import media.PlaylistMetaData;

import player.state.AudioOutput;

import youtube.PlaylistItemsTask;
import youtube.PlaylistTitlesTask;
import youtube.VideoMetaDataTask;
import youtube.YouTubeUrls;

import java.util.ArrayList;
import java.util.List;

public class YoutubeSongListActivity extends ASongListActivity {
	@Override
	public void setHeaderTitle(Bundle options) {
		// Fixed text; for playlist links the title task later overwrites this with the playlist's
		// own title.
		mHeaderLineOneTextView.setText("YouTube");
	}

	@Override
	public void loadHeaderImage(Bundle options) {
		final String uri = options.getString(Intent.EXTRA_TEXT);
		// Same link test as getSongsFromExtras; playlist links get no thumbnail here, because
		// their cover comes from the playlist title task instead.
		if (uri != null && (uri.contains("://youtu.be/") || uri.contains("youtube.com/watch?v="))) {
            final String videoId = YouTubeUrls.extractVideoId(uri);
			Picasso.get().load(YouTubeUrls.thumbnailUrl(videoId)).placeholder(R.drawable.temp_blue_kiwi_avatar).into(mHeaderImage);
		}
	}

	@Override
	public ArrayList<Song> getSongsFromExtras(Bundle extras) {
		// The loading view is shown first and hidden either in a task callback or at the end of
		// this method when no task was started.
		setLoadingVisible(true);
		ArrayList list = new ArrayList<>(0);

		final String sharedLink = extras.getString(Intent.EXTRA_TEXT);
		// Matches short youtu.be links and watch?v= links; a watch link that also carries a list
		// parameter still takes this branch, not the playlist one.
		if (sharedLink != null && (sharedLink.contains("://youtu.be/") || sharedLink.contains("youtube.com/watch?v="))) {
			final String videoId = YouTubeUrls.extractVideoId(sharedLink);
			if (videoId != null) {
				// The request initializer leaves every request unchanged.
				YouTubeClient client = new YouTubeClient(new NetHttpTransport(), new GsonFactory(), new HttpRequestInitializer() {
					@Override
					public void initialize(HttpRequest httpRequest) {

					}
				});
				// The callback hides the loading view and passes the fetched StreamedSongYT list
				// to setSongs through a raw cast.
				new VideoMetaDataTask(client) {
					@Override
					public void onPostExecute(ArrayList<StreamedSongYT> songs) {
						YoutubeSongListActivity.this.setLoadingVisible(false);
						YoutubeSongListActivity.this.setSongs((ArrayList) songs);
					}
				}.execute(videoId);
				// Null rather than the empty list, because the songs are delivered later by the
				// callback above.
				return null;
			}
		} else if (sharedLink != null && sharedLink.contains("youtube.com/playlist?list=")) {
			final String playlistId = YouTubeUrls.extractPlaylistId(sharedLink);
			if (playlistId != null) {
				// One client is shared by all three tasks below; it is final so the anonymous task
				// classes can capture it.
				final YouTubeClient client = new YouTubeClient(new NetHttpTransport(), new GsonFactory(), new HttpRequestInitializer() {
					@Override
					public void initialize(HttpRequest httpRequest) {

					}
				});
				//Get the playlist title and cover
				new PlaylistTitlesTask(client) {
					@Override
					public void onPostExecute(ArrayList<PlaylistMetaData> titles) {
						// Only the first metadata entry is used; a null or empty result leaves the
						// header as "YouTube" with no cover.
						if (titles != null && titles.size() > 0) {
							final PlaylistMetaData playlistInfo = titles.get(0);
							YoutubeSongListActivity.this.mHeaderLineOneTextView.setText(playlistInfo.getTitle());
							Picasso.get().load(playlistInfo.getThumbnailUrl()).placeholder(R.drawable.temp_blue_kiwi_avatar).into(YoutubeSongListActivity.this.mHeaderImage);
						}
					}
				}.execute(playlistId);
				//Get all the videos in the playlist
				new PlaylistItemsTask(client) {
					@Override
					public void onPostExecute(String[] videoIds) {
						// The metadata fetch is chained after the id fetch; with no ids the
						// loading view is hidden and the list is not changed.
						if (videoIds != null && videoIds.length > 0) {
							new VideoMetaDataTask(client) {
								@Override
								public void onPostExecute(ArrayList<StreamedSongYT> songs) {
									YoutubeSongListActivity.this.setLoadingVisible(false);
									YoutubeSongListActivity.this.setSongs((ArrayList) songs);
								}
							}.execute(videoIds);
						}else{
							YoutubeSongListActivity.this.setLoadingVisible(false);
						}
					}
				}.execute(playlistId);
				return null;
			}
		}

		// Reached when the link is missing, matches neither pattern, or id extraction returned
		// null.
		setLoadingVisible(false);
		return list;
	}

    @Override
    public void onItemLongClick(final int position, final View v) {
        // All entries go into group 3, and their item ids select the branch in the click switch
        // below.
        PopupMenu m = new PopupMenu(this, v);

        final BaseItemAdapter adapter = getAdapter();

        m.getMenu().add(3, 0, 0, getString(R.string.play));
        // Download entries appear only while the current stream name starts with "yt_dl_".
        if (PlayerServiceProxy.getStreamName().startsWith("yt_dl_")) {
            m.getMenu().add(3, 11, 0, "Download");
            m.getMenu().add(3, 12, 0, "Download All");
        }
        if (PlayerServiceProxy.getAudioOutput() == AudioOutput.music) {
            m.getMenu().add(3, 1, 0, getString(R.string.add_to_library));
            m.getMenu().add(3, 2, 0, getString(R.string.add_to_queue));
        }

        // The "rest" entries need at least one song after the pressed one: with 10 songs,
        // positions 0 to 8 qualify and position 9 does not.
        if (adapter.getDataCount() > 0 && position >= 0 && position < adapter.getDataCount() - 1) {
            m.getMenu().add(3, 3, 0, getString(R.string.add_rest_to_queue));
            if (PlayerServiceProxy.getAudioOutput() == AudioOutput.music) {
                m.getMenu().add(3, 4, 0, getString(R.string.replace_queue_with_rest));
            }
        }
        m.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The song list is read when the entry is clicked, not when the menu was built.
                List<Song> data = getSongList();
                switch (item.getItemId()) {

                    case 0:
                        PlayerServiceProxy.playSong((Song) adapter.getItem(position));
                        return true;
                    case 1:
                        PlayerServiceProxy.enqueueNext((Song) adapter.getItem(position));
                        return true;
                    case 2:
                        PlayerServiceProxy.enqueueSong((Song) adapter.getItem(position));
                        return true;
                    case 3:
                        // The sublist starts at the pressed song itself, so for position 8 of 10
                        // songs it holds songs 8 and 9.
                        PlayerServiceProxy.playQueue(data.subList(position, data.size()));
                        return true;
                    case 4:
                        PlayerServiceProxy.appendToQueue(data.subList(position, data.size()));
                        return true;
                    case 5:
                        PlayerServiceProxy.playQueue(data);
                        return true;
                    case 6:
                        PlayerServiceProxy.appendToQueue(data);
                        return true;
                    case 7:
                        MediaLibraryDb.getInstance(YoutubeSongListActivity.this).addFavorite(((Song) adapter.getItem(position)).mediaId);
                        Toast.makeText(YoutubeSongListActivity.this, R.string.added_to_favorites, Toast.LENGTH_SHORT).show();
                        return true;
                    case 8:
                        MediaLibraryDb.getInstance(YoutubeSongListActivity.this).removeFavorite(((Song) adapter.getItem(position)).mediaId);
                        adapter.removeItem(position);
                        Toast.makeText(YoutubeSongListActivity.this, R.string.removed_from_favorites, Toast.LENGTH_SHORT).show();
                        return true;
                    case 11:
                        SongDownloader.getInstance(v.getContext()).downloadInBackground(((Song) adapter.getItem(position)));
                        return true;
                    case 12:
                        SongDownloader.getInstance(v.getContext()).downloadAll(data);
                        return true;
                    default:
                        // Unknown ids are still reported as handled.
                        return true;
                }
            }
        });
        m.show();
    }
}
