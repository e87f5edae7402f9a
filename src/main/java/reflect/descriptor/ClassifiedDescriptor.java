/*
 * Combines the declaration, member and named-entity views and adds the containing class.
 */
package reflect.descriptor;

public interface ClassifiedDescriptor
        extends DeclarationDescriptor, MemberDescriptor, NamedEntity {

    ClassDescriptor getContainingClass();
}
