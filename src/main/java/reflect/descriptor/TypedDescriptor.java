package reflect.descriptor;

import types.TypeKind;

/**
 * getType returns TypeKind here, so a class cannot implement this together with an interface whose
 * getType returns ClassifierType.
 */
public interface TypedDescriptor extends ClassifierType {

    TypeKind getType();
}
