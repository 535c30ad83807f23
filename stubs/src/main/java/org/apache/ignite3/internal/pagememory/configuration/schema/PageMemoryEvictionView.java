/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.pagememory.configuration.schema;

/** View of the eviction settings of a data region. */
public interface PageMemoryEvictionView {
    String mode();

    String threshold();
}
