package p;

/*
 * Stand-in for android-youtubeExtractor's YtFile (see i_2): one stream of a video.
 */
public class f_2 {
    public final e_2 format;
    public final String url;

    public f_2(e_2 format, String url) {
        this.format = format;
        this.url = url;
    }

    /** getFormat */
    public e_2 z() {
        return format;
    }

    /** getUrl */
    public String C() {
        return url;
    }
}
