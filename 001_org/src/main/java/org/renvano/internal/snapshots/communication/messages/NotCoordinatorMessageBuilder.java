/*
 * Has only build, because the message has no fields to set.
 */
package org.renvano.internal.snapshots.communication.messages;

/** Builder for the message telling that the receiving node is not the Snapshot coordinator. */
public interface NotCoordinatorMessageBuilder {
    NotCoordinatorMessage build();
}
