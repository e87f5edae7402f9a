package app.res;

/**
 * Holds a raw resource id.
 */
public abstract class ResourceIds {

    /**
     * The resource id.
     */
    public static final int resourceId;

    static {
        // Assigned in a static block, so the value is not a compile-time constant and is not
        // inlined into callers.
        resourceId = 2131165268;
    }

}
