/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.properties;

/** Version of the product a node runs. */
public record IgniteProductVersion(String version) {
    /** Version of this build. */
    public static final IgniteProductVersion CURRENT_VERSION = new IgniteProductVersion("1.0-SNAPSHOT");
}
