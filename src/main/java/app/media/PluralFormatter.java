package app.media;

import android.content.Context;

/**
 * Formats a plural resource with its count, e.g. "3 songs added".
 */
public abstract class PluralFormatter {
    public static String format(Context context, int pluralsId, int count) {
        return context.getResources().getQuantityString(pluralsId, count, count);
    }
}
