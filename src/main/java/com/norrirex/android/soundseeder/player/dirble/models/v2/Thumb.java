package com.norrirex.android.soundseeder.player.dirble.models.v2;

import app.annotation.SerializeFlags;

/**
 * Model holding a single url, which stays null until it is set.
 */
public class Thumb {
    @SerializeFlags
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
