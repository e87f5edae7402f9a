/*
 * Holds one directory station as parsed data. Plain getters expose the fields, and two helpers
 * derive values from them: a display name with a capital first letter, and a copy of the streams
 * ordered by bitrate.
 */
package com.norrirex.android.soundseeder.player.dirble.models.v2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A radio station of the directory: country is the ISO code, image holds the logo url.
 */
public class Station {
    private Integer id;
    private String name;
    private String country;
    private String website;
    private Thumb image;
    private List<Stream> streams;
    private List<Category> categories;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNameWithCapital() {
        // Only the first character is upper-cased and the rest kept, so "radio one" becomes "Radio
        // one"; an empty name is returned unchanged.
        return name.isEmpty() ? name : name.substring(0, 1).toUpperCase() + name.substring(1);
    }

    public String getCountry() {
        return country;
    }

    public String getWebsite() {
        return website;
    }

    public Thumb getImage() {
        return image;
    }

    public List<Stream> getStreams() {
        return streams;
    }

    /**
     * A copy of the streams, highest bitrate first.
     */
    public List<Stream> getStreamsSorted() {
        List<Stream> sorted = new ArrayList<>(streams);
        // The comparator subtracts a from b, so larger bitrates come first, e.g. 320 before 128
        // before 64; the streams field keeps its own order.
        Collections.sort(sorted, (a, b) -> b.getBitrate() - a.getBitrate());
        return sorted;
    }

    public List<Category> getCategories() {
        return categories;
    }
}
