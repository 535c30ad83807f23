/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.security.configuration;

import org.apache.ignite3.configuration.annotation.Config;
import org.apache.ignite3.configuration.annotation.InjectedName;
import org.apache.ignite3.configuration.annotation.Secret;
import org.apache.ignite3.configuration.annotation.Value;

/** A user of a basic provider, by its name. */
@Config
public class BasicUserConfigurationSchema {
    @InjectedName
    public String username;

    /** The password, encoded as {@link #passwordEncoding} says. */
    @Secret
    @Value(hasDefault = true)
    public String password = "";

    /** How the password is stored: PLAIN or BCRYPT. */
    @Value(hasDefault = true)
    public String passwordEncoding = "PLAIN";
}
