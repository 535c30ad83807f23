/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.security.configuration;

/** Change of a user of a basic provider. */
public interface BasicUserChange extends BasicUserView {
    BasicUserChange changePassword(String password);

    BasicUserChange changePasswordEncoding(String passwordEncoding);
}
