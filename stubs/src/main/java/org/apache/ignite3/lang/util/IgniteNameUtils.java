/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.lang.util;

/** SQL names. */
public final class IgniteNameUtils {
    private IgniteNameUtils() {
    }

    /** The name of an object in a schema: both parts joined by a dot, each quoted unless it is a plain upper-case name. */
    public static String canonicalName(String schemaName, String objectName) {
        return quoteIfNeeded(schemaName) + '.' + quoteIfNeeded(objectName);
    }

    private static String quoteIfNeeded(String name) {
        return name.matches("[A-Z_][A-Z0-9_]*") ? name : '"' + name.replace("\"", "\"\"") + '"';
    }
}
