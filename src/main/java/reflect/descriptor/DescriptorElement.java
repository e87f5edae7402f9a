/*
 * Declares an empty marker interface with no methods to implement.
 */
package reflect.descriptor;

public interface DescriptorElement {
}
