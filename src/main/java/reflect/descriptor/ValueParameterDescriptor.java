/*
 * Declaration of a parameter with a name, a type and a default-value flag.
 */
package reflect.descriptor;

import names.SimpleName;

public interface ValueParameterDescriptor extends DeclarationDescriptor {

    SimpleName getName();

    ClassifierType getType();

    boolean hasDefaultValue();
}
