/*
 * Gson model carrying a single exposed url string, read and written through its accessors.
 */
package com.norrirex.android.soundseeder.player.dirble.models.v2;

import com.google.gson.annotations.Expose;

public class Thumb {
    @Expose
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
