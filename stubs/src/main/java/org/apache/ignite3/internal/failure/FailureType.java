/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.failure;

/** Kinds of failure. */
public enum FailureType {
    CRITICAL_ERROR,
    SYSTEM_WORKER_TERMINATION,
    SYSTEM_WORKER_BLOCKED,
    SYSTEM_CRITICAL_OPERATION_TIMEOUT
}
