/*
 * Static helpers that read license fields from a parsed HOCON license object.
 */
package org.renvano.internal.license;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

import org.jetbrains.annotations.Nullable;

/**
 * License helpers.
 */
public final class LicenseUtils {
    private LicenseUtils() {
    }

    /**
     * Reads a date of the license, written as {@code yyyy-MM-dd}.
     *
     * @param licenseObj A license object.
     * @param field Field holding the date.
     * @return The date, or {@code null} if the field is missing or is not such a date.
     */
    public static @Nullable LocalDate toDate(Config licenseObj, LicenseField field) {
        try {
            // LocalDate.parse expects ISO yyyy-MM-dd. A missing path, a value that is not a
            // string, or an impossible date such as a thirteenth month all yield null instead of
            // an exception.
            return licenseObj.hasPath(field.path()) ? LocalDate.parse(licenseObj.getString(field.path())) : null;
        } catch (ConfigException | DateTimeParseException e) {
            return null;
        }
    }
}
