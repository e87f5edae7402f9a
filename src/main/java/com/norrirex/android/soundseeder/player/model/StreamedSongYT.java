/*
 * Represents a song whose audio comes from a YouTube link. getUri returns the link itself, while
 * resolveYoutubeUri runs YouTubeExtractor, picks one stream URL from the returned formats and
 * blocks the caller until the callback notifies or 10 seconds pass. openExtractor feeds that
 * resolved URI, with the inherited request headers, to a MediaExtractor. The callback writes the
 * URI, its timestamp and the artist through the static helpers, and the instance's monitor is the
 * hand-off between the waiting thread and the callback. The link travels in JSON and parcels after
 * the parent's fields.
 */
package com.norrirex.android.soundseeder.player.model;

import android.content.Context;
import android.media.MediaExtractor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;

import at.huber.youtubeExtractor.VideoMeta;
import at.huber.youtubeExtractor.YouTubeExtractor;
import at.huber.youtubeExtractor.YtFile;

import com.norrirex.android.soundseeder.player.PlayerService;
import com.norrirex.android.soundseeder.player.PlayerServiceProxy;

import app.proxy.ThrottleProxy;

import java.io.IOException;

import org.json.JSONArray;

public class StreamedSongYT extends StreamedSong {
	/**
	 * Page link handed to the extractor; while it is null, getUri and resolveYoutubeUri fall back
	 * to the parent's URI.
	 */
	public String youtubeUrl;
	/**
	 * Last URL picked by the extraction callback. It is never cleared in this class, so an
	 * extraction that yields nothing returns the earlier value.
	 */
	public Uri streamUri = null;
	public long uriTimestamp = 0;

	public StreamedSongYT() {
		super();
		artist = "YouTube";
		album = "";
	}

	/**
	 * Copies the shared Song fields, the stream URL and headers from a StreamedSong, and the link
	 * from another StreamedSongYT. Unlike the no-arg constructor, it keeps the source's artist and
	 * album.
	 */
	public StreamedSongYT(Song song) {
		mediaId = song.mediaId;
		title = song.title;
		artist = song.artist;
		album = song.album;
		duration = song.duration;
		path = song.path;
		albumId = song.albumId;
		uri = song.uri;
		if (song instanceof StreamedSong) {
			StreamedSong streamedSong = (StreamedSong) song;
			streamUrl = streamedSong.streamUrl;
			headers = streamedSong.headers;
			if (song instanceof StreamedSongYT) {
				youtubeUrl = ((StreamedSongYT) song).youtubeUrl;
			}
		}
	}

	/**
	 * Resolves a stream uri for the YouTube link, waiting up to 10 seconds
	 * for the extraction to finish.
	 */
	public Uri resolveYoutubeUri(Context context) {
		synchronized (this) {
			// Resolution runs only while a selection exists and the stream name starts with yt_ in
			// any letter case; otherwise the caller gets null and no extraction starts.
			if (PlayerServiceProxy.getSelectedItems().isEmpty()
					|| PlayerServiceProxy.getStreamName() == null
					|| !(PlayerServiceProxy.getStreamName().toLowerCase()
							.startsWith("yt_")))
				return null;
			if (youtubeUrl == null)
				return super.getUri();
			YouTubeExtractor youtubeExtractor = new YouTubeExtractor(
					context) {
				@Override
				public void onExtractionComplete(SparseArray files,
						VideoMeta ydl) {
					// A null result still notifies, so the waiting thread wakes at once instead of
					// sitting out the timeout.
					if (files == null) {
						synchronized (StreamedSongYT.this) {
							StreamedSongYT.this.notify();
						}
						return;
					}
					SparseArray<YtFile> available = new SparseArray<YtFile>(
							files.size());
					try {
						// keep the best audio bitrate per height (-1 or at least 360p, audio at least 96)
						for (int i = 0; i < files.size(); i++) {
							YtFile x = (YtFile) files.get(files
									.keyAt(i));
							int h = x.getFormat().getHeight(); // Height --> Quality
							if ((h == -1 || h >= 360) && x.getFormat().getAudioBitrate() >= 96) { // Audio bitrate
								YtFile y = available.get(h);
								// replace
								// for same
								// quality
								// if
								// improved
								// bitrate
								if (y == null
										|| x.getFormat().getAudioBitrate() > y.getFormat().getAudioBitrate())
									available.put(h, x);
							}
						}
						// SparseArray walks its keys in ascending order. With no earlier URI, the
						// first entry is taken and each later mp4 overwrites it, so keys -1
						// (webm), 360 (mp4) and 720 (mp4) end on the 720 URL.
						if (available.size() > 0) {
							for (int i = 0; i < available.size(); i++) {
								YtFile x = available.valueAt(i);
								if (StreamedSongYT.getStreamUri(StreamedSongYT.this) == null
										|| "mp4".equals(x
												.getFormat()
												.getExt())) {
									StreamedSongYT.setStreamUri(StreamedSongYT.this,
											Uri.parse(x
													.getUrl()));
									StreamedSongYT.setUriTimestamp(StreamedSongYT.this,
											System
													.currentTimeMillis());
								}
							}
						}
						String title = ydl.getAuthor();
						// An author such as Name - Topic becomes Name, cut at the last hyphen.
						if (title.endsWith("- Topic")) {
							title = title.substring(0,
									title.lastIndexOf('-'))
									.trim();
						}
						StreamedSongYT.this.artist = title;
					} catch (Exception e) {
						Log.e("StreamedSongYT", "getYoutubeUri failed", e);
					} finally {
						// Notifying in finally wakes the caller even when the parsing above
						// throws.
						synchronized (StreamedSongYT.this) {
							StreamedSongYT.this.notify();
						}
					}
				}
			};
			// The callback needs this monitor to notify, and the wait below releases it. The wait
			// ends on notify, after 10000 ms, or on interrupt, which is swallowed; streamUri is
			// then returned as it stands.
			youtubeExtractor.extract(
					youtubeUrl, true, false);
			try {
				synchronized (this) {
					wait(10000);
				}
			} catch (InterruptedException ignore) {
			}
			return streamUri;
		}
	}

	@Override
	public void setIcyEnabled(boolean enabled) {
		// Disabling is accepted as a no-op; only enabling throws.
		if (enabled) {
			throw new IllegalArgumentException("not supported");
		}
	}

	@Override
	public boolean usesIcyStream() {
		return false;
	}

	public void setYoutubeUrl(String url) {
		this.youtubeUrl = url;
	}

	@Override
	public Uri getUri() {
		// This is the page link, not a playable stream; resolveYoutubeUri produces the stream.
		if (youtubeUrl != null) return Uri.parse(youtubeUrl);
		return super.getUri();
	}

	@Override
	public void openExtractor(PlayerService service) {
		// The old extractor is released first, and extractorActive stays false until a data source
		// has been set.
		if (extractor != null) {
			extractor.release();
			extractor = null;
		}
		extractorActive = false;
		try {
			Uri uri = resolveYoutubeUri(service);
			if (uri != null) {
				// open extractor
				extractor = new MediaExtractor();
				// use local throttleProxy (if set by user)
				if (usesIcyStream()) {
					int maxDownloadRate = service.getMaxDownloadRate();
					if (maxDownloadRate > 0) {
						ThrottleProxy proxy = ThrottleProxy.getInstance();
						int port = proxy.getPort();
						proxy.setUrl(uri);
						if (port > 0) {
							proxy.setMaxDlRate(maxDownloadRate);
							uri = Uri.parse(uri.getScheme() + "://localhost:"
									+ port + uri.getPath()
									+ (uri.getQuery() != null ? "?" + uri.getQuery() : ""));
						}
					}
				}
				if (uri != null) {
					extractor.setDataSource(service.getBaseContext(),
							uri,
							getRequestHeaders());
				}
				extractorActive = true;
			}
		} catch (IOException ignore) {
			extractorActive = false;
		}
	}

	@Override
	public JSONArray toJsonFull() {
		JSONArray json = super.toJsonFull();
		// Appends the link and then a yt marker after the parent's entries.
		json.put(youtubeUrl);
		json.put("yt");
		return json;
	}

	public static Uri setStreamUri(StreamedSongYT song, Uri streamUri) {
		song.streamUri = streamUri;
		return streamUri;
	}

	public static long setUriTimestamp(StreamedSongYT song, long timeMillis) {
		song.uriTimestamp = timeMillis;
		return timeMillis;
	}

	public static Uri getStreamUri(StreamedSongYT song) {
		return song.streamUri;
	}

	/* Parcelable */

	public StreamedSongYT(Parcel in) {
		super(in);
		// Reads in the same order writeToParcel writes: parent fields first, then the link.
		// streamUri and uriTimestamp are not parceled, so a recreated instance starts with null
		// and 0.
		youtubeUrl = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(youtubeUrl);
	}

	public static final Parcelable.Creator<StreamedSongYT> CREATOR = new Parcelable.Creator<StreamedSongYT>() {

		@Override
		public StreamedSongYT[] newArray(int size) {
			return new StreamedSongYT[size];
		}

		@Override
		public StreamedSongYT createFromParcel(Parcel in) {
			return new StreamedSongYT(in);
		}
	};
}
