/*
 * Function contract adding a suspend flag, a return type, a dispatch receiver and ordered value
 * parameters.
 */
package reflect.descriptor;

import java.util.List;

public interface FunctionDescriptor extends ClassifiedDescriptor, TypeParametersOwner {

    boolean isSuspend();

    ClassifierType getReturnType();

    NamedDescriptor getDispatchReceiver();

    List getValueParameters();
}
