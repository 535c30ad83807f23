/*
 * Stateless source of fresh builders for the snapshot messages; each call returns a new builder
 * from the matching Impl class. Deserializers take a factory in their constructor and keep the one
 * builder it returns.
 */
package org.renvano.internal.snapshots.communication.messages;

/**
 * Factory for snapshot messages.
 */
public class SnapshotMessagesFactory {
    public CreateSnapshotMessageBuilder createSnapshotMessage() {
        return CreateSnapshotMessageImpl.builder();
    }

    public RestoreSnapshotMessageBuilder restoreSnapshotMessage() {
        return RestoreSnapshotMessageImpl.builder();
    }

    public NotCoordinatorMessageBuilder notCoordinatorMessage() {
        return NotCoordinatorMessageImpl.builder();
    }

    public DeleteSnapshotMessageBuilder deleteSnapshotMessage() {
        return DeleteSnapshotMessageImpl.builder();
    }

    public ErrorResponseMessageBuilder errorResponseMessage() {
        return ErrorResponseMessageImpl.builder();
    }

    public SuccessResponseMessageBuilder successResponseMessage() {
        return SuccessResponseMessageImpl.builder();
    }
}
