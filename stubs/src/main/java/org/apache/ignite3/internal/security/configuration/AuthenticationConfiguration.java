/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.security.configuration;

import org.apache.ignite3.configuration.ConfigurationTree;

/** The sign-in configuration. */
public interface AuthenticationConfiguration extends ConfigurationTree<AuthenticationView, AuthenticationChange> {
}
