package version.registry;

public abstract class SdkVersionInfo {
    /**
     * Returns null when y7.i_2 cannot be loaded at runtime.
     */
    public static String getVersionString() {
        try {
            return y7.i_2.H.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
