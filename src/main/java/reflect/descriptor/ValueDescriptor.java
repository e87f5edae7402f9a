/*
 * Named descriptor holding one untyped Object value.
 */
package reflect.descriptor;

public interface ValueDescriptor extends NamedDescriptor {

    Object getValue();
}
