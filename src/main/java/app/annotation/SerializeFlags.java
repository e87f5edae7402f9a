/*
 * Runtime-retained annotation with two boolean switches, serialize and deserialize, both
 * defaulting to true.
 */
package app.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SerializeFlags {
    boolean serialize() default true;
    boolean deserialize() default true;
}
