/*
 * Extends Song with a remote stream: its URL, whether ICY metadata is used, request headers, and a
 * MediaExtractor opened on the song's URI. openExtractor may route an ICY http stream through the
 * local ThrottleProxy when the player service sets a download rate limit, and releaseExtractor
 * closes the extractor again. resolveUri reads only the duration, on a background thread that a
 * later call interrupts. The JSON and Parcel forms append the stream fields after Song's, matching
 * what Song.fromJsonFull and this class's Parcel constructor read.
 */
package com.norrirex.android.soundseeder.player.model;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Parcel;

import com.norrirex.android.soundseeder.player.PlayerService;

import app.proxy.ThrottleProxy;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;

public class StreamedSong extends Song {

    public String streamUrl;
    /** Audio parameters from a DLNA renderer's DIDL metadata. */
    public int bitrate, sampleRate, audioChannels, sampleSize;

    /**
     * Song's fields come first, followed by the stream URL, the ICY flag and the headers, in the
     * order writeToParcel writes them.
     */
    public StreamedSong(Parcel in) {
        super(in);
        streamUrl = in.readString();
        icyEnabled = in.readByte() != 0;
        headers = (HashMap) in.readSerializable();
    }

    public StreamedSong() {}

    public StreamedSong(Song src) {
        albumId = src.albumId;
        album = src.album;
        artist = src.artist;
        duration = src.duration;
        path = src.path;
        mediaId = src.mediaId;
        title = src.title;
        uri = src.uri;
        // The resolved state is copied so a converted song is not resolved again, while headers
        // start out empty.
        resolved = src.isResolved();

        // Stream fields are copied only from another StreamedSong; a plain Song gives a null URL
        // and ICY turned off.
        if (src instanceof StreamedSong) {
            streamUrl = ((StreamedSong) src).streamUrl;
            icyEnabled = ((StreamedSong) src).icyEnabled;
        }
    }

    public void setStreamUrl(String url) {
        streamUrl = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StreamedSong> CREATOR = new Creator<StreamedSong>() {
        @Override
        public StreamedSong createFromParcel(Parcel in) {
            return new StreamedSong(in);
        }

        @Override
        public StreamedSong[] newArray(int size) {
            return new StreamedSong[size];
        }
    };

    public Thread resolveThread;

    public void cancelResolve() {
        if (resolveThread != null && resolveThread.isAlive()) {
            resolveThread.interrupt();
        }
    }

    /**
     * Any earlier resolve is interrupted first. The new thread updates only the duration, and
     * failures are only printed.
     */
    public void resolveUri(final Uri uri, final Context context) {
        cancelResolve();
        this.uri = uri;
        resolveThread = new Thread("SongResolver") {
            public void run() {
                MediaMetadataRetriever metas = new MediaMetadataRetriever();
                try {
                    // Remote http and https URIs are opened with this song's request headers;
                    // other schemes go through the Context.
                    if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
                        metas.setDataSource(uri.toString(), StreamedSong.this.headers);
                    else
                        metas.setDataSource(context, uri);
                    Long duration = Long.valueOf(metas.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

                    setDuration(duration);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    releaseRetriever(metas);
                }
            }
        };
        resolveThread.start();
    }

    public boolean icyEnabled = false;

    /**
     * Raw map sent as request headers by resolveUri and openExtractor; it is parcelled through
     * Serializable.
     */
    @SuppressWarnings("unchecked")
    public HashMap headers = new HashMap();

    @Override
    public JSONArray toJsonFull() {
        // Appends the stream URL at index 8 and the ICY flag at index 9, the positions
        // Song.fromJsonFull reads.
        JSONArray array = super.toJsonFull();
        array.put(streamUrl != null ? streamUrl : "");
        array.put(icyEnabled);
        return array;
    }

    public JSONArray toJsonBasic() {
        // Appends the stream URL at index 6, where Song.fromJsonBasic looks for it.
        JSONArray array = super.toJsonBasic();
        array.put(streamUrl != null ? streamUrl : "");
        return array;
    }

    public void setIcyEnabled(boolean enabled) {
        icyEnabled = enabled;
    }

    public HashMap getRequestHeaders() {
        return headers;
    }

    @Override
    public Uri getUri() {
        return super.getUri();
    }

    // Dealing with the media extractor

    public boolean extractorActive = false;
    public MediaExtractor extractor = null;

    /**
     * ICY handling needs the flag and a plain http scheme, matched case-insensitively; https
     * streams never use it.
     */
    public boolean usesIcyStream() {
        return icyEnabled && "http".equalsIgnoreCase(getUri().getScheme());
    }

    /**
     * Any previous extractor is released first. extractorActive goes true before setDataSource and
     * back to false if it throws an IOException.
     */
    public void openExtractor(PlayerService playerService) {
        if (extractor != null)
            extractor.release();

        try {
            Uri uri = getUri();
            if (uri!=null) {
                // with icy proxy
                if (usesIcyStream()) {
                    int throttle = playerService.getMaxDownloadRate();

                    // The proxy is used only for a positive rate limit and a proxy port above 0;
                    // otherwise the original URI is opened directly.
                    if (throttle > 0) {
                        ThrottleProxy proxy = ThrottleProxy.getInstance();
                        int port = proxy.getPort();
                        proxy.setUrl(uri);

                        if (port > 0) {
                            proxy.setMaxDlRate(throttle);

                            uri = Uri.parse(uri.getScheme() + "://localhost:" + port + uri.getPath() +
                                    (uri.getQuery() != null ? "?" + uri.getQuery() : ""));
                        }
                    }
                }
                if (uri != null) {
                    extractor = new MediaExtractor();
                    extractorActive = true;
                    extractor.setDataSource(playerService.getBaseContext(), uri, getRequestHeaders());
                }
            }
        }
        catch (IOException e) {
            extractorActive = false;
        }
    }

    public void releaseExtractor() {
        if (extractor != null)
            extractor.release();
        extractorActive = false;
    }

    /**
     * -1 means no track of the extractor has been chosen yet.
     */
    public int trackIndex = -1;

    public void setTrackIndex(int index) {
        trackIndex = index;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean isExtracting() {
        return extractorActive;
    }

    public MediaExtractor getExtractor() {
        return extractor;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Song's fields are written first, then the stream fields, in the order the Parcel
        // constructor reads them.
        super.writeToParcel(dest, flags);
        dest.writeString(streamUrl);
        dest.writeByte((byte) (icyEnabled ? 1 : 0));
        dest.writeSerializable(headers);
    }
}
