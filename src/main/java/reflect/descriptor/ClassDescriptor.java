/*
 * Class contract combining the named declaration, member and type-parameter-owner views. It adds
 * queries for constructors, nested and sealed subclasses, fields and all members, plus flags such
 * as data, inline, value, companion and fun. getOuterClass returns another ClassDescriptor, so
 * enclosing classes can be walked outward.
 */
package reflect.descriptor;

import java.util.Collection;

import names.QualifiedName;

public interface ClassDescriptor extends NamedDeclaration, MemberDescriptor, TypeParametersOwner {

    Collection getConstructors();

    QualifiedName getPrimaryConstructor();

    SourceKind getKind();

    boolean isData();

    Collection getNestedClasses();

    Collection getSealedSubclasses();

    Collection getContextReceivers();

    boolean isInline();

    boolean isValue();

    boolean isCompanion();

    boolean isFun();

    Collection getFields();

    Collection getTypeParameterList();

    boolean isSealedInterface();

    ClassDescriptor getOuterClass();

    Collection getAllMembers();
}
