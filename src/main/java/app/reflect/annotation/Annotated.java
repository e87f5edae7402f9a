/*
 * Gives an implementing element one accessor for its Annotations collection.
 */
package app.reflect.annotation;

public interface Annotated {
    Annotations getAnnotations();
}
