/*
 * Descriptor element contract exposing operator and sealed flags, the owning class, all parameters
 * and a source name.
 */
package reflect.descriptor;

import java.util.Collection;

import names.ClassIdentifier;

public interface CallableDescriptor extends DescriptorElement {

    boolean isOperator();

    ClassDescriptor getOwnerClass();

    Collection getAllParameters();

    ClassIdentifier getSourceName();

    boolean isSealed();
}
