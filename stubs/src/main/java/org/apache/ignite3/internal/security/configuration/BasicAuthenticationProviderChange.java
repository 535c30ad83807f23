/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.security.configuration;

import java.util.function.Consumer;
import org.apache.ignite3.configuration.NamedListChange;

/** Change of a basic provider. */
public interface BasicAuthenticationProviderChange extends BasicAuthenticationProviderView, AuthenticationProviderChange {
    BasicAuthenticationProviderChange changeUsers(Consumer<NamedListChange<BasicUserView, BasicUserChange>> change);
}
