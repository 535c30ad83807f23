/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.util;

import java.util.Locale;
import java.util.function.LongSupplier;
import org.jetbrains.annotations.Nullable;

/** String helpers. */
public final class StringUtils {
    private StringUtils() {
    }

    /** True for null, empty or whitespace-only strings. */
    public static boolean nullOrBlank(@Nullable String s) {
        return s == null || s.isBlank();
    }

    /** Decodes a hex string of even length. */
    public static byte[] fromHexString(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Hex string of odd length: " + hex.length());
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Not a hex string: " + hex);
            }
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        return bytes;
    }

    /**
     * Parses a storage size: a percentage of the maximum size ("80%"), or a number of bytes with an optional unit
     * (B, KB, MB, GB, TB; K, M, G, T).
     */
    public static long parseStorageStringSize(String size, LongSupplier maxSize) {
        String s = size.trim().toUpperCase(Locale.ROOT);
        if (s.endsWith("%")) {
            double percent = Double.parseDouble(s.substring(0, s.length() - 1).trim());
            if (percent < 0 || percent > 100) {
                throw new IllegalArgumentException("Percentage out of 0..100: " + size);
            }
            return (long) (maxSize.getAsLong() * percent / 100);
        }
        long multiplier = 1;
        String[] units = {"TB", "GB", "MB", "KB", "T", "G", "M", "K", "B"};
        long[] factors = {1L << 40, 1L << 30, 1L << 20, 1L << 10, 1L << 40, 1L << 30, 1L << 20, 1L << 10, 1};
        for (int i = 0; i < units.length; i++) {
            if (s.endsWith(units[i])) {
                multiplier = factors[i];
                s = s.substring(0, s.length() - units[i].length()).trim();
                break;
            }
        }
        return Long.parseLong(s) * multiplier;
    }
}
