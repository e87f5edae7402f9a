package com.norrirex.android.soundseeder.player.dirble.models;

/**
 * A country of the station directory: ISO code, display name and flag drawable.
 */
public class Country {
    private String id;
    private String name;
    private int flagResId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getFlagResId() {
        return flagResId;
    }

    public void setFlagResId(int flagResId) {
        this.flagResId = flagResId;
    }
}
