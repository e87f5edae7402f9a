package p;

/*
 * Stand-in for android-youtubeExtractor's VideoMeta (see i_2): the video's details.
 */
public class N {
    public final String author;

    public N(String author) {
        this.author = author;
    }

    /** getAuthor */
    public String z() {
        return author;
    }
}
