/*
 * Fluent setters for the error response's two fields, each returning the builder so calls can
 * chain before build.
 */
package org.renvano.internal.snapshots.communication.messages;

/** Builder for the message telling that the Snapshot operation could not be started. */
public interface ErrorResponseMessageBuilder {
    ErrorResponseMessageBuilder errorDescription(String errorDescription);

    ErrorResponseMessageBuilder isIllegalArgument(boolean isIllegalArgument);

    ErrorResponseMessage build();
}
