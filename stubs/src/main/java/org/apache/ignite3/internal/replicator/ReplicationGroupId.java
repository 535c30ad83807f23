/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.replicator;

/** Id of a replication group. */
public interface ReplicationGroupId {
}
