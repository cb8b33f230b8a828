/*
 * Marks a field as the id column, readable at runtime.
 */
package se.mitarix.sms.model.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value={ElementType.FIELD})
public @interface Id {
    // When no name is given the column is "id".
    String value() default "id"; 
}
