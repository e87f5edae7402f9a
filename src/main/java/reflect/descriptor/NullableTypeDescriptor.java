/*
 * Classifier type that wraps an inner type and carries a marked-nullable flag; TypeUtils reads
 * both.
 */
package reflect.descriptor;

public interface NullableTypeDescriptor extends ClassifierType {

    boolean isMarkedNullable();

    ClassifierType getInnerType();
}
