/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.lang;

/** Replaces each {} of a pattern with the next argument. */
public final class IgniteStringFormatter {
    private IgniteStringFormatter() {
    }

    /** Formats the pattern; arguments beyond the placeholders are left out. */
    public static String format(String pattern, Object... args) {
        if (pattern == null || args == null || args.length == 0) {
            return pattern;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int arg = 0;
        int at;
        // A backslash does not escape {} in this stub, unlike the host platform's formatter.
        while (arg < args.length && (at = pattern.indexOf("{}", from)) >= 0) {
            sb.append(pattern, from, at).append(args[arg++]);
            from = at + 2;
        }
        return sb.append(pattern.substring(from)).toString();
    }
}
