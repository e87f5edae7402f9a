/*
 * Declares an empty marker interface with no methods to implement.
 */
package types;

public interface TypeKind {
}
