/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.replicator;

import org.apache.ignite3.internal.event.Event;

/** Events of the replicas on this node. */
public enum LocalReplicaEvent implements Event {
    AFTER_REPLICA_STARTED,
    BEFORE_REPLICA_STOPPED
}
