/*
 * Constructor contract giving the constructed class as a QualifiedName, its context parameters,
 * and the constructors chosen by a Selector argument.
 */
package reflect.descriptor;

import java.util.Collection;

import functions.Selector;

import names.QualifiedName;

public interface ConstructorDescriptor extends DeclarationDescriptor, DescriptorElement {

    QualifiedName getConstructedClass();

    Collection getConstructorsFor(Selector function);

    Collection getContextParameters();
}
