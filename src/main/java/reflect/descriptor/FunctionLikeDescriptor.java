/*
 * Classified descriptor with type parameters that also lists its parameters in order.
 */
package reflect.descriptor;

import java.util.List;

public interface FunctionLikeDescriptor extends ClassifiedDescriptor, TypeParametersOwner {

    List getParameters();
}
