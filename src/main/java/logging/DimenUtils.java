package logging;

import android.content.Context;

import app.streaming.DeviceUtils;

public class DimenUtils {

    public static int dpToPx(Context context, float dp) {
        return DeviceUtils.dpToPx(dp, context.getResources());
    }

    /**
     * Text that is no whole number (e.g. the empty part of a doubled space) gives 0.
     */
    public static int parseInteger(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
