package version.registry;

public abstract class SdkVersionInfo {
    /**
     * Returns null when kotlin.KotlinVersion cannot be loaded at runtime.
     */
    public static String getVersionString() {
        try {
            return kotlin.KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
