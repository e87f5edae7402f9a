package app.reflect.annotation;

/**
 * The annotations attached to an Annotated element.
 */
public interface Annotations {
}
