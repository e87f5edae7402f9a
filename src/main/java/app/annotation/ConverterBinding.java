/*
 * Runtime-retained annotation naming a class, with nullSafe defaulting to true.
 */
package app.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ConverterBinding {
    Class value();
    boolean nullSafe() default true;
}
