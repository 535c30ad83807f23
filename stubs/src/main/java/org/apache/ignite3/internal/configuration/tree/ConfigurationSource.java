/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.configuration.tree;

import org.apache.ignite3.internal.configuration.SuperRoot;

/** Configuration values that can be written into a tree. */
@FunctionalInterface
public interface ConfigurationSource {
    /** Writes the values into the tree, recording each path it sets. */
    void descend(SuperRoot superRoot);
}
