/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.security.configuration;

/** View of a privilege. */
public interface PrivilegeView {
    String action();

    String objectType();

    String schemaName();

    String objectName();
}
