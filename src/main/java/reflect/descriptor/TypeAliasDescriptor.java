/*
 * Named descriptor giving an underlying ClassIdentifier and a separate identifier SimpleName.
 */
package reflect.descriptor;

import names.ClassIdentifier;
import names.SimpleName;

public interface TypeAliasDescriptor extends NamedDescriptor {

    ClassIdentifier getUnderlying();

    SimpleName getIdentifierName();
}
