/*
 * Two kinds, SOURCE and BINARY, returned by ClassDescriptor.getKind; getAll lists both.
 */
package reflect.descriptor;

public enum SourceKind {
    SOURCE,
    BINARY;

    public static final SourceKind[] getAll() {
        return values();
    }
}
