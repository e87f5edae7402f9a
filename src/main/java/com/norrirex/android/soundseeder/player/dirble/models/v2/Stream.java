package com.norrirex.android.soundseeder.player.dirble.models.v2;

import com.google.gson.annotations.SerializedName;

/**
 * One stream of a station: its url, bitrate in kbit/s, content type and status (0 = not working).
 */
public class Stream {
    private String stream;
    private int bitrate;
    @SerializedName("content_type")
    private String contentType;
    private int status;

    public String getStream() {
        return stream;
    }

    public int getBitrate() {
        return bitrate;
    }

    public String getContentType() {
        return contentType;
    }

    public int getStatus() {
        return status;
    }
}
