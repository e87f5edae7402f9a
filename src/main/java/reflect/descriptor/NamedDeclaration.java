/*
 * Combines DeclarationDescriptor and NamedEntity without adding any members.
 */
package reflect.descriptor;

public interface NamedDeclaration extends DeclarationDescriptor, NamedEntity {

}
