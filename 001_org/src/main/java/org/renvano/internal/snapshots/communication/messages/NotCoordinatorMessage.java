package org.renvano.internal.snapshots.communication.messages;

import org.apache.ignite3.internal.network.NetworkMessage;
import org.apache.ignite3.internal.network.annotations.Transferable;

/** Message telling that the receiving node is not the Snapshot coordinator. */
@Transferable(4)
public interface NotCoordinatorMessage extends NetworkMessage {
}
