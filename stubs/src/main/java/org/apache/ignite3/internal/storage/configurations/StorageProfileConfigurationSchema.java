/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.storage.configurations;

import org.apache.ignite3.configuration.annotation.PolymorphicConfig;
import org.apache.ignite3.configuration.annotation.PolymorphicId;

/** A storage profile: its type names the storage engine that keeps the data of the tables of the profile. */
@PolymorphicConfig
public class StorageProfileConfigurationSchema {
    @PolymorphicId
    public String engine;
}
