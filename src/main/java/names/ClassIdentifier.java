/*
 * Declares an empty marker interface with no methods to implement.
 */
package names;

public interface ClassIdentifier {
}
