/*
 * Classified descriptor with a type and an isVar flag.
 */
package reflect.descriptor;

public interface VariableDescriptor extends ClassifiedDescriptor {

    ClassifierType getType();

    boolean isVar();
}
