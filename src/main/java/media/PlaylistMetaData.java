package media;

/** A YouTube playlist's title, cover image URL and id (PlaylistTitlesTask). */
public class PlaylistMetaData {
    public final String title;
    public final String thumbnailUrl;
    public final String id;

    public PlaylistMetaData(String title, String thumbnailUrl, String id) {
        this.title = title;
        this.thumbnailUrl = thumbnailUrl;
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
