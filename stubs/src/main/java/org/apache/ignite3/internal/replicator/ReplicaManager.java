/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.replicator;

import org.apache.ignite3.internal.event.AbstractEventProducer;

/** The replicas started on this node; tells listeners when one starts or is about to stop. */
public class ReplicaManager extends AbstractEventProducer<LocalReplicaEvent, LocalReplicaEventParameters> {
    /** A replica of the group has started on this node. */
    public void replicaStarted(ReplicationGroupId groupId) {
        fireEvent(LocalReplicaEvent.AFTER_REPLICA_STARTED, new LocalReplicaEventParameters(groupId)).join();
    }

    /** A replica of the group is about to stop on this node. */
    public void replicaStopping(ReplicationGroupId groupId) {
        fireEvent(LocalReplicaEvent.BEFORE_REPLICA_STOPPED, new LocalReplicaEventParameters(groupId)).join();
    }
}
