/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.security.configuration;

import java.util.function.Consumer;
import org.apache.ignite3.configuration.NamedListChange;

/** Change of the authorization configuration. */
public interface AuthorizationChange extends AuthorizationView {
    AuthorizationChange changeRoles(Consumer<NamedListChange<RoleView, RoleChange>> change);
}
