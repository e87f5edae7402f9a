/*
 * Declares an empty marker interface with no methods to implement.
 */
package functions;

public interface Selector {
}
