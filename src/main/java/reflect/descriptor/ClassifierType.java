/*
 * Empty subtype of DeclarationDescriptor that several descriptors extend or return as a type.
 */
package reflect.descriptor;

public interface ClassifierType extends DeclarationDescriptor {

}
