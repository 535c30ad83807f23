/*
 * Allows encryption to be switched on only when the running JVM can create the key-wrapping
 * cipher, and records one issue otherwise.
 */
package org.renvano.internal.encryption.validator;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

import org.apache.ignite3.configuration.validation.ValidationContext;
import org.apache.ignite3.configuration.validation.ValidationIssue;
import org.apache.ignite3.configuration.validation.Validator;

/**
 * Validator of {@link RequiresEncryptionSupport}: encryption may be enabled only where the JVM offers the cipher
 * that wraps data keys.
 */
public class RequiresEncryptionSupportValidatorImpl implements Validator<RequiresEncryptionSupport, Boolean> {
    /** Stateless, so one shared instance serves every validation. */
    public static final RequiresEncryptionSupportValidatorImpl INSTANCE = new RequiresEncryptionSupportValidatorImpl();

    /** The cipher of {@code EncryptionUtils}. */
    private static final String CIPHER = "AES/CBC/PKCS5Padding";

    @Override
    public void validate(RequiresEncryptionSupport annotation, ValidationContext<Boolean> ctx) {
        // False and null need no cipher and pass unchecked, so switching encryption off always
        // validates.
        if (Boolean.TRUE.equals(ctx.getNewValue())) {
            try {
                // Only whether the lookup succeeds matters, and the cipher instance is discarded;
                // a missing algorithm and a missing padding both surface as
                // GeneralSecurityException.
                Cipher.getInstance(CIPHER);
            } catch (GeneralSecurityException e) {
                ctx.addIssue(new ValidationIssue(ctx.currentKey(), "Encryption is not supported: this JVM has no " + CIPHER + " cipher"));
            }
        }
    }
}
