/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.security.configuration;

import org.apache.ignite3.configuration.annotation.Config;
import org.apache.ignite3.configuration.annotation.Value;

/** A privilege: an action on the objects of a selector (object type, schema name, object name). */
@Config
public class PrivilegeConfigurationSchema {
    @Value
    public String action;

    @Value(hasDefault = true)
    public String objectType = "CLUSTER";

    /** Empty: none. */
    @Value(hasDefault = true)
    public String schemaName = "";

    /** Empty: none. */
    @Value(hasDefault = true)
    public String objectName = "";
}
