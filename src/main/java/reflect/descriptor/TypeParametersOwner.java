/*
 * Descriptor element that lists its type parameters in order.
 */
package reflect.descriptor;

import java.util.List;

public interface TypeParametersOwner extends DescriptorElement {

    List getTypeParameters();
}
