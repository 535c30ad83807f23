/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.network.serialization;

/** Registers the serialization factories of a message group; found with ServiceLoader. */
public interface MessageSerializationRegistryInitializer {
    void registerFactories(MessageSerializationRegistry registry);
}
