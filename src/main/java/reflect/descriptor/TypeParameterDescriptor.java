/*
 * Named declaration exposing the collection of its upper bounds.
 */
package reflect.descriptor;

import java.util.Collection;

public interface TypeParameterDescriptor extends NamedDeclaration {

    Collection getUpperBounds();
}
