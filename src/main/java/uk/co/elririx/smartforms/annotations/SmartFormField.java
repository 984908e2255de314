/*
 * Marks a field with an optional string value, default empty; runtime retention lets reflection
 * such as isAnnotationPresent see it.
 */
package uk.co.elririx.smartforms.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SmartFormField {
    String value() default "";
}
