/*
 * Static check on a ClassifierType, based on whether it is a NullableTypeDescriptor and what that
 * wrapper holds.
 */
package reflect.descriptor;

public abstract class TypeUtils {

    public static final boolean isNullableType(ClassifierType isNullableType) {
        boolean result;
        // instanceof is false for null, so a null argument also becomes null here and yields
        // false.
        NullableTypeDescriptor markedNullable =
                isNullableType instanceof NullableTypeDescriptor
                        ? (NullableTypeDescriptor) isNullableType : null;
        // True only for a wrapper with a non-null inner type whose isMarkedNullable is false; any
        // other case gives false.
        if (markedNullable == null ||
                markedNullable.getInnerType() == null ||
                markedNullable.isMarkedNullable()) {
            result = false;
        } else {
            result = true;
        }

        return result;
    }
}
