/*
 * Checks a string setting against the minimum length its annotation declares, and records an issue
 * against the current key when it falls short.
 */
package org.renvano.internal.encryption.validator;

import org.apache.ignite3.configuration.validation.ValidationContext;
import org.apache.ignite3.configuration.validation.ValidationIssue;
import org.apache.ignite3.configuration.validation.Validator;

/**
 * Validator of {@link Size}.
 */
public class SizeValidator implements Validator<Size, String> {
    /** Stateless, so one shared instance serves every validation. */
    public static final SizeValidator INSTANCE = new SizeValidator();

    @Override
    public void validate(Size annotation, ValidationContext<String> ctx) {
        String value = ctx.getNewValue();

        // Null counts as too short; length counts UTF-16 units, so with min 8 a seven-character
        // value such as "abcdefg" is rejected.
        if (value == null || value.length() < annotation.min()) {
            ctx.addIssue(new ValidationIssue(ctx.currentKey(),
                    "'" + ctx.currentKey() + "' must hold at least " + annotation.min() + " characters"));
        }
    }
}
