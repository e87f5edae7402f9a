/*
 * Named descriptor that gives access to one CallableDescriptor.
 */
package reflect.descriptor;

public interface DescriptorHolder extends NamedDescriptor {

    CallableDescriptor getDescriptor();
}
