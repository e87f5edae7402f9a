/*
 * Holds one playable track's descriptive fields and converts them between several forms:
 * MediaMetadataRetriever results, two positional JSON arrays, Android Parcels and a
 * MediaMetadataCompat cached for the media session. Constructors either copy given values or read
 * metadata synchronously from a path or URI, while resolveAsync and resolveStream do that reading
 * on a background thread and report back through ResolveListener. loadMetadata and
 * updateFromStream clear the cached metadata so the next buildMetadata call rebuilds it, and
 * setAlbumArt and setDisplayIcon layer bitmaps onto that cache. Nested comparators order songs by
 * title, album, artist, file name or URI.
 */
package com.norrirex.android.soundseeder.player.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;

import com.norrirex.android.soundseeder.player.PlayerServiceProxy;
import com.norrirex.android.soundseeder.player.R;

import app.media.AlbumArtLoader;
import app.streaming.IcyMetadataReader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class Song implements Parcelable
{
	/**
	 * Both ids stay null until a constructor, a JSON array, a Parcel or the MediaStore lookup in
	 * resolveAsync sets them; fromJsonFull and fromJsonBasic read a JSON null back as null.
	 */
	public Long mediaId = null;
	public Long albumId = null;
	public String title;
	public String artist = "<unknown>";
	public String album = "";
	public String path;
    public Uri uri;

    /**
     * Neither mimeType nor bitrate goes into the Parcel or JSON forms; only loadMetadata fills
     * them.
     */
    transient public String mimeType;

	public transient Integer bitrate;
    public transient Integer cacheSlotA = null, cacheSlotB = null, cacheSlotC = null;

	/**
	 * Milliseconds; -1 marks an unknown length, which formatDuration renders as an empty string.
	 */
	public Long duration = 0l;
	/**
	 * Cache built by buildMetadata and guarded by this object's lock; code that changes the
	 * descriptive fields sets it to null so the next buildMetadata call rebuilds it.
	 */
	public MediaMetadataCompat metadata;

	public Song(){}

	public Song(Long mediaId, Long albumId, String title, String artist, String album, Long duration, String path)
	{
		this.mediaId = mediaId;
		this.albumId = albumId;
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.duration = duration;
		this.path = path;
	}

	/**
	 * The copy leaves bitrate, mimeType and the cached metadata unset, and resolved keeps its
	 * field default of true.
	 */
	public Song(Song song)
	{
		albumId = song.albumId;
		album = song.album;
		artist = song.artist;
		duration = song.duration;
		path = song.path;
		mediaId = song.mediaId;
		title = song.title;
        uri = song.uri;
	}

    /**
     * Builds a placeholder from the URI alone: the last path segment becomes the title and the
     * whole URI the artist. resolved is set false so resolveAsync will do its work; with a null
     * listener the caller must start resolution itself.
     */
    public Song(Uri uri, Context context, ResolveListener notify)
    {
        this.uri = uri;
        path = uri.toString();
        title = path.substring(path.lastIndexOf('/')+1);
        artist = path;
        resolved = false;

        if (notify != null) {
            resolveAsync(context, notify);
        }
    }

    /**
     * Load metadata about song from the given media uri. This may take a while !
     *
     * @param path
     *            The path of the song (can be anything)
     * @param title
     *            A title if the metadata do not contain one (optionnal)
     */
    public Song(String path, String title)
    {
        duration = 0l;

        this.path = path;

        artist = path;

        // The retriever is released in finally, so a path it cannot read still propagates the
        // exception without leaving the retriever open.
        MediaMetadataRetriever metas = new MediaMetadataRetriever();
        try {
            metas.setDataSource(path);
            loadMetadata(metas, title);
        } finally {
            releaseRetriever(metas);
        }
    }

	/**
	 * The title parameter is only a fallback; a title already set on this object or one present in
	 * the metadata wins over it.
	 */
	public final void loadMetadata(MediaMetadataRetriever metas, String title)
	{
		// A missing bitrate counts as 0. A missing duration makes valueOf throw
		// NumberFormatException; resolveAsync catches it and calls onError.
		String bitrateText = metas.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		bitrate = bitrateText != null ? Integer.parseInt(bitrateText) : 0;
        mimeType = metas.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);

        // When the track has no artist tag, the path is used, or "<unknown>" if there is none;
        // getDisplayName hides that marker again.
        artist = metas.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (artist == null && path != null)
            artist = path;
        else if (artist == null)
            artist = "<unknown>";

        album = metas.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        if (album == null)
            album = "";

        // Precedence is the metadata title, then any title already set, then the parameter, then
        // the file name after the last '/'; for example a path "/music/a.mp3" with no tags and no
        // given title yields "a.mp3".
        final String metaTitle = metas.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if (metaTitle != null)
        	this.title = metaTitle;
        else if (this.title == null && title != null)
        	this.title = title;
        else if (this.title == null && path != null)
        	this.title = path.substring(path.lastIndexOf('/')+1);

		// A reported length of 0 is turned into -1 so it reads as unknown rather than as an empty
		// track.
		duration = Long.valueOf(metas.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		if (duration == 0l)
			duration = -1l;

		mimeType = metas.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);

		if (duration == 0l)
            duration = -1l;

		// Clearing under the lock keeps buildMetadata, which is synchronized, from returning a
		// cache built from the old fields.
		synchronized (this) {
			metadata = null;
		}
	}

    /**
     * Build a json array of 8 values, representing the following data:
     * 0 albumId, 1 album, 2 artist, 3 duration, 4 path, 5 mediaId, 6 title, 7 uri
     *
     * @return A json array of 8 values
     */
    public JSONArray toJsonFull()
    {
        JSONArray song = new JSONArray();
        song.put(albumId);
        song.put(album);
        song.put(artist);
        song.put(duration);
        // A null path or uri is written as an empty string, which fromJsonFull turns back into
        // null.
        song.put(path == null ? "" : path);
        song.put(mediaId);
        song.put(title);
        song.put(uri != null ? uri.toString() : "");
        return song;
    }

    /**
     * Create a song from a json array packed by toJsonFull
     *
     * @param songInfo The packed song info
     * @return A song, constructed from the given data, or holding the fields read so far if an error happened
     */
    public static Song fromJsonFull(JSONArray songInfo)
    {
        Song song = null;
        try {
            song = new Song();
            song.albumId = songInfo.isNull(0) ? null : songInfo.getLong(0);
            song.album = songInfo.getString(1);
            song.artist = songInfo.getString(2);
            song.duration = songInfo.getLong(3);

            String path = songInfo.getString(4);
            if (path!=null && !path.isEmpty())
                song.path = path;

            Long mediaId = null;
            if (!songInfo.isNull(5))
                mediaId = songInfo.getLong(5);

            song.mediaId = mediaId;
            // A song with a media id counts as resolved; one without stays unresolved so
            // resolveAsync will look it up.
            song.resolved = mediaId != null;

            song.title = songInfo.getString(6);

            String uri = songInfo.getString(7);
            if (uri!=null && !uri.isEmpty()) {
                song.uri = Uri.parse(uri);
            }

            // isNull also returns true for an index past the end, so an 8-value array yields a
            // plain Song. Index 8 (stream URL) makes it a StreamedSong, 9 carries the ICY flag,
            // and 10 with its provider at 11 selects StreamedSongYT for "yt", where a missing
            // provider defaults to "gm".
            if (!songInfo.isNull(8)) {
                StreamedSong streamedSong = new StreamedSong(song);
                streamedSong.setStreamUrl(songInfo.getString(8));

                if (!songInfo.isNull(9)) {
                    streamedSong.setIcyEnabled(songInfo.getBoolean(9));

                    if (!songInfo.isNull(10)) {
                        String url = songInfo.getString(10);
                        String provider = songInfo.isNull(11) ? "gm" : songInfo.getString(11);
                        if ("yt".equals(provider)) {
                            StreamedSongYT yts = new StreamedSongYT(streamedSong);
                            yts.setYoutubeUrl(url);
                            song=yts;
                        }
                        else {
                            song = streamedSong;
                        }
                    }
                    else {
                        song = streamedSong;
                    }
                }
                else {
                    song = streamedSong;
                }
            }
        }
        catch (JSONException e) {
            // the fields read so far are kept
        }

        return song;
    }

    /**
     * Build a json array of 6 values, representing the following data:
     * 0 albumId, 1 album, 2 artist, 3 duration, 4 mediaId, 5 title
     *
     * @return A json array of 6 values
     */
    public JSONArray toJsonBasic()
    {
        JSONArray song = new JSONArray();
        song.put(albumId);
        song.put(album);
        song.put(artist);
        song.put(duration);
        song.put(mediaId);
        song.put(title);
        return song;
    }

    /**
     * Create a song from a json array packed by toJsonBasic
     *
     * @param songInfo The packed song info
     * @return A song, constructed from the given data, or holding the fields read so far if an error happened
     */
    public static Song fromJsonBasic(JSONArray songInfo)
    {
        Song song = null;
        try {
            song = new Song();
            song.albumId = songInfo.isNull(0) ? null : songInfo.getLong(0);
            song.album = songInfo.getString(1);
            song.artist = songInfo.getString(2);
            song.duration = songInfo.getLong(3);

            Long mediaId = null;
            if (!songInfo.isNull(4))
                mediaId = songInfo.getLong(4);

            song.mediaId = mediaId;

            song.title = songInfo.getString(5);

            // A seventh value, as StreamedSong.toJsonBasic appends, turns the result into a
            // StreamedSong carrying that stream URL.
            if (!songInfo.isNull(6)) {
                StreamedSong streamedSong = new StreamedSong(song);
                streamedSong.setStreamUrl(songInfo.getString(6));
                return streamedSong;
            }

        }
        catch (JSONException e) {
            // the fields read so far are kept
        }

        return song;
    }

	public synchronized MediaMetadataCompat buildMetadata(int queuePosition)
	{
		// The cache is reused unless it was cleared or the song moved in the queue; the queue
		// position is stored so the next call can compare against it.
		if (metadata == null || this.queuePosition != queuePosition) {
            this.queuePosition = queuePosition;
            metadata = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
                            String.valueOf(mediaId))
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI,
                            AlbumArtLoader.songArtUri(this).toString())
                    .putLong("com.google.android.music.mediasession.METADATA_KEY_QUEUE_POSITION", queuePosition)
                    .build();
        }

		return metadata;
	}

	public static void applyMetadata(Song song, MediaMetadataRetriever metas, String meta)
	{
		song.loadMetadata(metas, meta);
	}

	static void releaseRetriever(MediaMetadataRetriever metas)
	{
		try {
			metas.release();
		} catch (Exception e) {
			// nothing more to free
		}
	}

	public synchronized void setAlbumArt(Bitmap art)
	{
        // Starts from the current cached metadata and adds the bitmap. A later rebuild, such as
        // one caused by a changed queue position, starts from scratch and drops the bitmap.
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder(buildMetadata(queuePosition));
        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, art);
        metadata = builder.build();
	}

    public synchronized void setDisplayIcon(Bitmap art)
    {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder(buildMetadata(queuePosition));
        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, art);
        metadata = builder.build();
    }

	public String formatDuration(Context ctx)
	{
		// A null duration is stored back as 0, so it renders as a zero length rather than the
		// empty string used for -1.
		if (duration == null)
			duration = Long.valueOf(0);
		if (duration.longValue() == -1)
			return "";

		// Integer division breaks the milliseconds down; for example 3725000 ms is 3725 s, which
		// is 62 min and 5 s, and then 1 h and 2 min, so the long format gets 1, 2 and 5.
		int secDuration = (int)(duration / 1000);
		int minDuration = secDuration / 60;
		secDuration = secDuration % 60;
		int hourDuration = minDuration / 60;
		minDuration = minDuration % 60;

		if (hourDuration > 0)
			return ctx.getString(R.string.duration_longformat, hourDuration, minDuration, secDuration);
		else
			return ctx.getString(R.string.duration_format, minDuration, secDuration);
	}

    public Uri getUri() {
        // The uri is derived lazily from path: a path naming an existing file becomes a file URI,
        // anything else is parsed as a URI string. The result is stored, and an empty Uri is
        // returned instead of null.
        if (uri==null && path!=null) {
            if (new File(path).exists())
                uri = Uri.fromFile(new File(path));
            else
                uri = Uri.parse(path);
        }

        return uri !=null ? uri : Uri.parse("");
    }

	public interface ResolveListener
	{
		void onResolved(Song song);
		void onError();
	}

    /**
     * Case-sensitive String order. Songs with a null title are placed first. The album and
     * artist comparators below follow the same rule.
     */
    public static class TitleComparator implements Comparator
    {

        @Override
        public int compare(Object first, Object second) {
            return compareTitles((Song) first, (Song) second);

        }

        public int compareTitles(Song first, Song second)
        {
            // Non-null titles compare with String.compareTo; a null title sorts before any
            // non-null one, and two nulls are equal.
            if (first.title != null)
                return second.title != null ? first.title.compareTo(second.title) : 1;
            else
                return second.title == null ? 0 : -1;
        }
    }

    public static class AlbumComparator implements Comparator
    {

        @Override
        public int compare(Object first, Object second) {
            return compareAlbums((Song) first, (Song) second);

        }

        public int compareAlbums(Song first, Song second)
        {
            if (first.album != null)
                return second.album != null ? first.album.compareTo(second.album) : 1;
            else
                return second.album == null ? 0 : -1;
        }
    }

    public static class ArtistComparator implements Comparator
    {

        @Override
        public int compare(Object first, Object second) {
            return compareArtists((Song) first, (Song) second);

        }

        public int compareArtists(Song first, Song second)
        {
            if (first.artist != null)
                return second.artist != null ? first.artist.compareTo(second.artist) : 1;
            else
                return second.artist == null ? 0 : -1;
        }
    }

    public static class FileNameComparator implements Comparator
    {

        @Override
        public int compare(Object first, Object second) {
            return compareFileNames((Song) first, (Song) second);

        }

        public int compareFileNames(Song first, Song second) {
            // Both paths come from getUri, so songs that have only a path are compared by the URI
            // derived from it.
            String firstPath = first.getUri().getPath();
            String secondPath = second.getUri().getPath();
            int i = 0;

            if (firstPath != null) {
                i = firstPath.lastIndexOf('/');
                // A slash at index 0 is not stripped, so "/a.mp3" keeps its leading slash while
                // "/music/a.mp3" reduces to "a.mp3". When the first path is null, the result is 0
                // whatever the second path is.
                if (i > 0) {
                    firstPath = firstPath.substring(i+1);
                }

                if (secondPath != null) {
                    i = secondPath.lastIndexOf('/');
                    if (i > 0)
                        secondPath = secondPath.substring(i+1);
                }

                return firstPath.compareTo(secondPath);
            }

            return 0;
        }
    }

    public static class UriComparator implements Comparator
    {

        @Override
        public int compare(Object first, Object second) {
            return compareUris((Song) first, (Song) second);

        }

        public int compareUris(Song first, Song second) {
            // Uri.compareTo compares the full string forms of the URIs.
            return first.getUri().compareTo(second.getUri());
        }
    }

    public static Song withTitle(String title) {
        // albumId 0 and duration -1 give a title-only song whose formatDuration result is empty.
        return new Song(null, 0l, title, "", "", -1l, "");
    }

    /**
     * -1 means no position has been passed to buildMetadata yet.
     */
    public int queuePosition = -1;

    /**
     * Reads metadata synchronously on the calling thread. Only the plain "http" scheme uses the
     * URL overload with empty headers; any other scheme, including https, goes through the Context
     * overload.
     */
    public static Song fromUri(Uri uri, Context context) {
        Song song = new Song();
        song.uri = uri;
        song.path = uri.toString();
        MediaMetadataRetriever metas = new MediaMetadataRetriever();
        try {
            if ("http".equals(song.uri.getScheme()))
                metas.setDataSource(song.uri.toString(), new HashMap<String, String>());
            else
                metas.setDataSource(context, song.uri);
            song.loadMetadata(metas, null);
        } finally {
            releaseRetriever(metas);
        }

        return song;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Song(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them; StreamedSong appends its
        // own fields after these, so the two methods must change together.
        mediaId = (Long) in.readValue(Long.class.getClassLoader());
        albumId = (Long) in.readValue(Long.class.getClassLoader());
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        resolved = in.readByte() != 0;
        duration = (Long) in.readValue(Long.class.getClassLoader());
        path = in.readString();
        uri = in.readParcelable(Uri.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mediaId);
        dest.writeValue(albumId);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeByte((byte) (resolved ? 1 : 0));
        dest.writeValue(duration);
        dest.writeString(path);
        dest.writeParcelable(uri, flags);
    }

    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };

    public boolean resolved = true;
    public boolean isResolved() {
       return resolved;
    }

    public void resolveAsync(final Context context, final ResolveListener listener) {
        // Returns at once when already resolved, so songs from the copy constructor or a Parcel
        // with resolved set are never looked up again.
        if (resolved) return;

        new Thread("SongResolver") {
            @Override
            public void run() {
                try {
                    // A local song without a media id is matched in MediaStore by a LIKE query on
                    // its file path; the first row supplies both the media id and the album id,
                    // and no row resets the media id to null.
                    if ((mediaId == null ||mediaId == 0l) && !"http".equals(getUri().getScheme())) {
                        String[] columns = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID};
                        Cursor search = PlayerServiceProxy.service.getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Audio.Media.DATA+" like ?", new String[] { '%' + path + '%' }, null);

                        if (search != null && search.moveToFirst()) {
                            mediaId = search.getLong(0);
                            albumId = search.getLong(1);
                            search.close();
                        }
                        else {
                            mediaId = null;
                            if (search != null)
                                search.close();
                        }
                    }

                    MediaMetadataRetriever metas = new MediaMetadataRetriever();
                    try {
                        // Metadata is reloaded on every resolve, even when MediaStore already
                        // supplied the ids.
                        if ("http".equals(uri.getScheme()))
                            metas.setDataSource(uri.toString(), new HashMap<String, String>());
                        else
                            metas.setDataSource(context, uri);

                        resolved = true;
                        Song.applyMetadata(Song.this, metas, null);
                    } finally {
                        releaseRetriever(metas);
                    }

                    // The listener runs on the "SongResolver" worker thread, not the caller's
                    // thread; any exception in the lookup or the metadata read goes to onError
                    // instead.
                    if (listener!=null)
                        listener.onResolved(Song.this);
                }
                catch (Exception e) {
                    if (listener!=null)
                        listener.onError();
                }
            }
        }.start();
    }

    public Thread resolverthread;
    public void resolveStream(final ResolveListener listener) {
        // Only one stream resolve runs at a time; a call made while the previous thread is alive
        // is ignored and its listener is never called.
        if (resolverthread != null && resolverthread.isAlive()) return;

        resolverthread = new Thread("SongResolver") {
            public void run() {
                try {
                    // The ICY metadata is read from the song's uri, and updateFromStream applies
                    // it before the listener runs.
                    IcyMetadataReader reader = new IcyMetadataReader(new URL(uri.toString()));
                    reader.load();
                    updateFromStream(reader);

                    if (listener!=null)
                        listener.onResolved(Song.this);
                }
                catch (Exception e) {
                    if (listener!=null)
                        listener.onError();
                }
            }
        };
        resolverthread.start();
    }

    public void updateFromStream(IcyMetadataReader metadata) throws IOException {
        Map meta = metadata.getMetadata();
        // A non-blank StreamTitle replaces the artist and clears the metadata cache; other keys
        // and blank titles change nothing.
        if (meta!=null && meta.containsKey("StreamTitle")) {
            String streamTitle = ((String) meta.get("StreamTitle")).trim();
            if (streamTitle.length() > 0) {
                artist = streamTitle;
                this.metadata = null;
            }
        }
    }

    public String getDisplayName() {
        StringBuilder builder = new StringBuilder();
        // The artist is skipped when it is null, empty or "<unknown>"; for example artist "A" and
        // title "T" give "A - T", while "<unknown>" with "T" gives just "T".
        if (!("<unknown>".equals(artist)) && artist != null && !artist.isEmpty()) {
            builder.append(artist);
            if (title != null && !title.isEmpty())
                builder.append(" - ");
        }
        if (title != null)
            builder.append(title);
        return builder.toString();
    }
}
