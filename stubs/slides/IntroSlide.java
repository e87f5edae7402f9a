// Stand-in for material-intro's simple slide (material-intro is not served): one page of the intro
// with a title, a description, an image and a background colour, optionally asking for a
// permission before the user may go on, and optionally allowing the intro to finish from it.
package slides;

public class IntroSlide {

    public final int title;
    public final int description;
    public final int image;
    public final int background;
    public final int backgroundDark;
    public final boolean scrollable;
    public final String permission;
    public final int permissionRequestCode;
    public final boolean finishEnabled;

    IntroSlide(Builder b) {
        title = b.title;
        description = b.description;
        image = b.image;
        background = b.background;
        backgroundDark = b.backgroundDark;
        scrollable = b.scrollable;
        permission = b.permission;
        permissionRequestCode = b.permissionRequestCode;
        finishEnabled = b.finishEnabled;
    }

    public static class Builder {
        int title;
        int description;
        int image;
        int background;
        int backgroundDark;
        boolean scrollable = true;
        String permission;
        int permissionRequestCode;
        boolean finishEnabled;

        public Builder title(int res) {
            title = res;
            return this;
        }

        public Builder description(int res) {
            description = res;
            return this;
        }

        public Builder image(int res) {
            image = res;
            return this;
        }

        public Builder background(int colorRes) {
            background = colorRes;
            return this;
        }

        public Builder backgroundDark(int colorRes) {
            backgroundDark = colorRes;
            return this;
        }

        public Builder scrollable(boolean value) {
            scrollable = value;
            return this;
        }

        public Builder permission(String value) {
            permission = value;
            return this;
        }

        public Builder permissionRequestCode(int code) {
            permissionRequestCode = code;
            return this;
        }

        public Builder finishEnabled(boolean value) {
            finishEnabled = value;
            return this;
        }

        public IntroSlide build() {
            return new IntroSlide(this);
        }
    }
}
