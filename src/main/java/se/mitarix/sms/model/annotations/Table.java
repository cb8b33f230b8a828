/*
 * Names the database table for a model class.
 */
package se.mitarix.sms.model.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value={ElementType.TYPE})
public @interface Table {
    // Kept at runtime so ConnectionAdapter.dropTables can read it through getAnnotation.
    String value();
}
