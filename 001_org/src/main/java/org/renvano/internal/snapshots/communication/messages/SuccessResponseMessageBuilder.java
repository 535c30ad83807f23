package org.renvano.internal.snapshots.communication.messages;

/** Builder for the message telling that the Snapshot operation was terminated successfully. */
public interface SuccessResponseMessageBuilder {
    /**
     * An unset operationId builds as 0; the builder checks nothing.
     */
    SuccessResponseMessageBuilder operationId(long operationId);

    long operationId();

    SuccessResponseMessage build();
}
