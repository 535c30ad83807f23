/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.replicator;

import org.apache.ignite3.internal.event.EventParameters;

/** The replica an event is about. */
public class LocalReplicaEventParameters implements EventParameters {
    private final ReplicationGroupId groupId;

    public LocalReplicaEventParameters(ReplicationGroupId groupId) {
        this.groupId = groupId;
    }

    public ReplicationGroupId groupId() {
        return groupId;
    }
}
