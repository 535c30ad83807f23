/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.security.configuration;

/** View of a provider of sign-in. */
public interface AuthenticationProviderView {
    String type();

    String name();
}
