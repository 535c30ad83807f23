/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.security.configuration;

import org.apache.ignite3.configuration.NamedListView;

/** View of a role. */
public interface RoleView {
    String name();

    NamedListView<? extends PrivilegeView> privileges();

    String[] users();
}
