package logging;

/**
 * Shared fallbacks of ViewStyle; unset (null) until a caller sets them.
 */
public class StyleDefaults {
    public static Integer defaultStyleId;
    public static Integer defaultWidthMode;
}
