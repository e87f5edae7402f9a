/*
 * Classified descriptor adding a type plus delegated and const flags.
 */
package reflect.descriptor;

public interface PropertyAccessor extends ClassifiedDescriptor {

    boolean isDelegated();

    ClassifierType getType();

    boolean isConst();
}
