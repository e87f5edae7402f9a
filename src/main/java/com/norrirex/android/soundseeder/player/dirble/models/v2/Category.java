package com.norrirex.android.soundseeder.player.dirble.models.v2;

/**
 * A station category, as listed by the directory service and in the bundled dirble/categories.json.
 */
public class Category {
    private Long id;
    private String title;
    private String description;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }
}
