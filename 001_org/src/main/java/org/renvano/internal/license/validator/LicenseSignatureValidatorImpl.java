package org.renvano.internal.license.validator;

import com.typesafe.config.ConfigFactory;

import org.apache.ignite3.configuration.validation.ValidationContext;
import org.apache.ignite3.configuration.validation.ValidationIssue;
import org.apache.ignite3.configuration.validation.Validator;
import org.apache.ignite3.internal.util.StringUtils;
import org.renvano.internal.license.LicenseValidator;
import org.renvano.internal.license.configuration.LicenseConfiguration;

/**
 * Default implementation of {@link LicenseSignatureValidator}.
 *
 * <p>Validates that the license signature is not missing and has a valid format, i.e. a Hex string with even number of digits.
 * Additionally, checks that the signature matches the license content.
 */
public class LicenseSignatureValidatorImpl implements Validator<LicenseSignatureValidator, String> {
    public static final LicenseSignatureValidatorImpl INSTANCE = new LicenseSignatureValidatorImpl();

    @Override
    public void validate(LicenseSignatureValidator annotation, ValidationContext<String> ctx) {
        String signature = ctx.getNewValue();

        if (StringUtils.nullOrBlank(signature)) {
            String message = "License signature is missing from the cluster configuration";
            ctx.addIssue(new ValidationIssue(ctx.currentKey(), message));

            return;
        }

        // Odd length is rejected before the hex check, e.g. "abc" fails here rather than as
        // non-hex.
        if ((signature.length() & 1) != 0) {
            String message = "License signature length should be even";
            ctx.addIssue(new ValidationIssue(ctx.currentKey(), message));

            return;
        }

        if (!isHexadecimal(signature)) {
            String message = "License signature should be a hexadecimal string";
            ctx.addIssue(new ValidationIssue(ctx.currentKey(), message));

            return;
        }

        // The signature is checked against the content from the new configuration root.
        String content = ctx.getNewRoot(LicenseConfiguration.KEY).content();

        // This case is handled by the {@link LicenseContentValidatorImpl}.
        if (StringUtils.nullOrBlank(content)) {
            return;
        }

        // Any failure becomes an issue carrying the exception message, and nothing propagates.
        // Unparsable content is reported here as well as by the content validator.
        try {
            LicenseValidator.verifyLicenseIntegrity(ConfigFactory.parseString(content), signature);
        } catch (Exception e) {
            ctx.addIssue(new ValidationIssue(ctx.currentKey(), e.getMessage()));
        }
    }

    private static boolean isHexadecimal(String str) {
        // Character.digit accepts both letter cases, so "AbCd" passes.
        return str.chars().noneMatch(c -> Character.digit(c, 16) == -1);
    }
}
