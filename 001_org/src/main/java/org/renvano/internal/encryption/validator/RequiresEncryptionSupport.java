package org.renvano.internal.encryption.validator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Enabling encryption requires a JVM that supports its cipher: see {@link RequiresEncryptionSupportValidatorImpl}.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RequiresEncryptionSupport {
}
