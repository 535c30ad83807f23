/*
 * Gives provider names one canonical form, so configuration, events and providers all match names
 * the same way.
 */
package org.renvano.internal.encryption.utils;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Helpers for checking key provider settings.
 */
public final class KeyProviderValidationUtils {
    private KeyProviderValidationUtils() {
    }

    /** The name by which a provider is matched: trimmed and in lower case; null stays null. */
    public static @Nullable String normalizeProviderName(@Nullable String name) {
        // Locale.ROOT keeps lower-casing independent of the default locale; " Main " becomes
        // "main".
        return name == null ? null : name.trim().toLowerCase(Locale.ROOT);
    }
}
