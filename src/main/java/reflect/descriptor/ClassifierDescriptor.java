/*
 * Classifier type contract adding an identifier, display name, supertype list, inner flag and
 * containing declaration.
 */
package reflect.descriptor;

import java.util.List;

public interface ClassifierDescriptor extends ClassifierType {

    String getIdentifier();

    List getSupertypes();

    String getDisplayName();

    boolean isInner();

    NamedDeclaration getContainingDeclaration();
}
