package org.renvano.internal.snapshots.communication.messages;

import org.apache.ignite3.internal.network.annotations.MessageGroup;

/** Message group of the snapshot messages: requests to the snapshot coordinator and its answers. */
@MessageGroup(groupType = 1000, groupName = "SnapshotMessages")
public class SnapshotMessageGroup {
}
