package at.huber.youtubeExtractor;

/*
 * Stand-in for android-youtubeExtractor's YtFile (see YouTubeExtractor): one stream of a video.
 */
public class YtFile {
    public final Format format;
    public final String url;

    public YtFile(Format format, String url) {
        this.format = format;
        this.url = url;
    }

    public Format getFormat() {
        return format;
    }

    public String getUrl() {
        return url;
    }
}
