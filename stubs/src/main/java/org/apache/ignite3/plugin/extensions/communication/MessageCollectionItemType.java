/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.plugin.extensions.communication;

/** Type of the items of a collection field in a network message. */
public enum MessageCollectionItemType {
    BYTE,
    BOOLEAN,
    INT,
    LONG,
    STRING,
    UUID
}
