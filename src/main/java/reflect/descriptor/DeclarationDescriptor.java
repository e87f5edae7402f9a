/*
 * Base declaration contract with annotations, an expect flag, and substitute, which maps a
 * QualifiedName to a CallableDescriptor.
 */
package reflect.descriptor;

import java.util.Collection;

import names.QualifiedName;

public interface DeclarationDescriptor extends DescriptorElement {

    CallableDescriptor substitute(QualifiedName substitutor);

    Collection getAnnotations();

    boolean isExpect();
}
