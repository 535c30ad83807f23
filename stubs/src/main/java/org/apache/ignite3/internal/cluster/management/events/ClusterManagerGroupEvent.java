/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.cluster.management.events;

import org.apache.ignite3.internal.event.Event;

/** Events of the cluster management group's raft group. */
public enum ClusterManagerGroupEvent implements Event {
    /** The raft group is about to start; parameters: {@link BeforeStartRaftGroupEventParameters}. */
    BEFORE_START_RAFT_GROUP,

    /** The raft group is about to be destroyed. */
    BEFORE_DESTROY_RAFT_GROUP,

    /** The raft group has stopped. */
    AFTER_STOP_RAFT_GROUP
}
