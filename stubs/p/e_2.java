package p;

/*
 * Stand-in for android-youtubeExtractor's Format (see i_2): what an itag holds. Height -1 means
 * no video; the audio bitrate is in kbit/s, -1 when there is no audio.
 */
public class e_2 {
    public final int height;
    public final int audioBitrate;
    public final String ext;

    public e_2(int height, int audioBitrate, String ext) {
        this.height = height;
        this.audioBitrate = audioBitrate;
        this.ext = ext;
    }

    public static e_2 forItag(int itag) {
        switch (itag) {
            case 18: return new e_2(360, 96, "mp4");
            case 22: return new e_2(720, 192, "mp4");
            case 139: return new e_2(-1, 48, "m4a");
            case 140: return new e_2(-1, 128, "m4a");
            case 141: return new e_2(-1, 256, "m4a");
            case 171: return new e_2(-1, 128, "webm");
            case 249: return new e_2(-1, 48, "webm");
            case 250: return new e_2(-1, 64, "webm");
            case 251: return new e_2(-1, 160, "webm");
            default: return null;
        }
    }

    /** getHeight */
    public int k() {
        return height;
    }

    /** getAudioBitrate */
    public int z() {
        return audioBitrate;
    }

    /** getExt */
    public String C() {
        return ext;
    }
}
