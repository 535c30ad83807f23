package org.renvano.internal.snapshots.communication.messages;

import org.apache.ignite3.internal.network.NetworkMessage;
import org.apache.ignite3.internal.network.annotations.Transferable;

/** Message telling that the coordinator refused or failed to start the Snapshot operation. */
@Transferable(3)
public interface ErrorResponseMessage extends NetworkMessage {
    /** Description of the error. */
    String errorDescription();

    /** Whether the request had an illegal argument. */
    boolean isIllegalArgument();
}
