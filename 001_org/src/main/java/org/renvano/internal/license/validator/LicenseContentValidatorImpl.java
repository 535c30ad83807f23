/*
 * Checks a proposed license content string during configuration validation. It rejects blank text,
 * parses the text as HOCON, requires readable start and expiration dates, and reports an issue
 * when today falls outside that range. Each failure is added as an issue on the current key rather
 * than thrown.
 */
package org.renvano.internal.license.validator;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;

import java.time.LocalDate;

import org.apache.ignite3.configuration.validation.ValidationContext;
import org.apache.ignite3.configuration.validation.ValidationIssue;
import org.apache.ignite3.configuration.validation.Validator;
import org.apache.ignite3.internal.util.StringUtils;
import org.renvano.internal.license.LicenseField;
import org.renvano.internal.license.LicenseUtils;

/**
 * Default implementation of {@link LicenseContentValidator}.
 *
 * Validates that the license content is not missing, has a valid format (as required by HOCON), and contains a valid
 * activation and expiration dates.
 */
public class LicenseContentValidatorImpl implements Validator<LicenseContentValidator, String> {
    /**
     * Shared instance; validate keeps no state in fields, so one object serves all calls.
     */
    public static final LicenseContentValidatorImpl INSTANCE = new LicenseContentValidatorImpl();

    @Override
    public void validate(LicenseContentValidator annotation, ValidationContext<String> ctx) {
        String content = ctx.getNewValue();

        // Null or blank content stops here, so the parser never sees it; the signature validator
        // also skips its integrity check in this case.
        if (StringUtils.nullOrBlank(content)) {
            String message = "License content is missing from the cluster configuration";
            ctx.addIssue(new ValidationIssue(ctx.currentKey(), message));

            return;
        }

        try {
            // Only ConfigException.Parse is caught below; any other exception thrown while parsing
            // or reading dates propagates out of validate.
            Config license = ConfigFactory.parseString(content);

            LocalDate startDate = LicenseUtils.toDate(license, LicenseField.START_DATE);

            // A null date means the field could not be read; checking stops at the first missing
            // date, so at most one date issue is reported.
            if (startDate == null) {
                String message = "License has no valid start date: " + content;
                ctx.addIssue(new ValidationIssue(ctx.currentKey(), message));

                return;
            }

            LocalDate expireDate = LicenseUtils.toDate(license, LicenseField.EXPIRE_DATE);

            if (expireDate == null) {
                String message = "License has no valid expiration date: " + content;
                ctx.addIssue(new ValidationIssue(ctx.currentKey(), message));

                return;
            }

            // Both bounds are inclusive: a license starting today passes because isBefore is false
            // for equal dates, and one expiring today passes because isAfter is false.
            LocalDate currentDate = LocalDate.now();

            if (currentDate.isBefore(startDate)) {
                String message = "License has not started yet: " + content;
                ctx.addIssue(new ValidationIssue(ctx.currentKey(), message));
            }

            // Not an else: if the start date is after the expiration date, today can be both
            // before the start and after expiry, giving two issues.
            if (currentDate.isAfter(expireDate)) {
                String message = "License is expired: " + content;
                ctx.addIssue(new ValidationIssue(ctx.currentKey(), message));
            }
        } catch (ConfigException.Parse e) {
            String message = "License content has invalid format: " + content;
            ctx.addIssue(new ValidationIssue(ctx.currentKey(), message));
        }
    }
}
