package at.huber.youtubeExtractor;

/*
 * Stand-in for android-youtubeExtractor's Format (see YouTubeExtractor): what an itag holds. Height -1 means
 * no video; the audio bitrate is in kbit/s, -1 when there is no audio.
 */
public class Format {
    public final int height;
    public final int audioBitrate;
    public final String ext;

    public Format(int height, int audioBitrate, String ext) {
        this.height = height;
        this.audioBitrate = audioBitrate;
        this.ext = ext;
    }

    public static Format forItag(int itag) {
        switch (itag) {
            case 18: return new Format(360, 96, "mp4");
            case 22: return new Format(720, 192, "mp4");
            case 139: return new Format(-1, 48, "m4a");
            case 140: return new Format(-1, 128, "m4a");
            case 141: return new Format(-1, 256, "m4a");
            case 171: return new Format(-1, 128, "webm");
            case 249: return new Format(-1, 48, "webm");
            case 250: return new Format(-1, 64, "webm");
            case 251: return new Format(-1, 160, "webm");
            default: return null;
        }
    }

    public int getHeight() {
        return height;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    public String getExt() {
        return ext;
    }
}
