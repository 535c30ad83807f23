/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.configuration.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks one type of a polymorphic configuration; the schema extends the base schema. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PolymorphicConfigInstance {
    /** Type id, the value of the base schema's {@link PolymorphicId} field. */
    String value();
}
