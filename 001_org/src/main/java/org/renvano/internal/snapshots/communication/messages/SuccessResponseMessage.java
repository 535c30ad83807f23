package org.renvano.internal.snapshots.communication.messages;

import org.apache.ignite3.internal.network.NetworkMessage;
import org.apache.ignite3.internal.network.annotations.Transferable;

/** Generic message telling that the Snapshot operation was terminated successfully. */
@Transferable(5)
public interface SuccessResponseMessage extends NetworkMessage {
    /**
     * Id of the finished operation; it is the only field on the wire.
     */
    long operationId();
}
