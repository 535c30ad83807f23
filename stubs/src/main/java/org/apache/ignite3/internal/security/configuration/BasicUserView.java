/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.security.configuration;

/** View of a user of a basic provider. */
public interface BasicUserView {
    String username();

    String password();

    String passwordEncoding();
}
