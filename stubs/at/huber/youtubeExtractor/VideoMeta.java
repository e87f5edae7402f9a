package at.huber.youtubeExtractor;

/*
 * Stand-in for android-youtubeExtractor's VideoMeta (see YouTubeExtractor): the video's details.
 */
public class VideoMeta {
    public final String author;

    public VideoMeta(String author) {
        this.author = author;
    }

    public String getAuthor() {
        return author;
    }
}
