/*
 * Marks a field with the column name it maps to and whether that column may be null, readable at
 * runtime.
 */
package se.mitarix.sms.model.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value={ElementType.FIELD})
public @interface Column {
    String value();
    // Defaults to true, so a column is treated as not nullable unless stated.
    boolean notNull() default true;
}
