/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.configuration.annotation;

/** Where a configuration root lives. */
public enum ConfigurationType {
    /** Node-local configuration. */
    LOCAL,

    /** Cluster-wide configuration. */
    DISTRIBUTED
}
