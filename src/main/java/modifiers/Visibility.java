/*
 * Declares an empty marker interface with no methods to implement.
 */
package modifiers;

public interface Visibility {
}
