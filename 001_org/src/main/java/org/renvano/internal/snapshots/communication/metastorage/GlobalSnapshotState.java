/*
 * Serializable base state shared by the create, restore and delete states: status, participating
 * nodes, table names, timestamp and description. The timestamp also yields the operation ID
 * through operationId(). Subclasses add their own fields and chain their toString output onto this
 * one.
 */
package org.renvano.internal.snapshots.communication.metastorage;

import java.io.Serializable;
import java.util.Set;

import org.apache.ignite3.internal.hlc.HybridTimestamp;
import org.apache.ignite3.internal.tostring.IgniteToStringInclude;
import org.apache.ignite3.internal.tostring.S;

public class GlobalSnapshotState implements Serializable {
    private static final long serialVersionUID = -2066595221365911806L;

    /**
     * Status of the operation.
     */
    private final SnapshotStatus status;

    /**
     * Participating nodes.
     */
    @IgniteToStringInclude
    private final Set<String> nodeNames;

    /**
     * Timestamp of the operation, also used as the operation ID.
     */
    private final HybridTimestamp timestamp;

    private final Set<String> tableNames;

    private final String description;

    /**
     * The constructor is package-private, so only classes in this package, such as the three
     * subclasses, can build one.
     */
    GlobalSnapshotState(SnapshotStatus status, Set<String> nodeNames, Set<String> tableNames, HybridTimestamp timestamp, String description) {
        this.status = status;
        // Set.copyOf stores unmodifiable copies and throws NullPointerException on a null set or a
        // null element, so callers cannot change these sets afterwards.
        this.nodeNames = Set.copyOf(nodeNames);
        this.tableNames = Set.copyOf(tableNames);
        this.timestamp = timestamp;
        this.description = description;
    }

    /**
     * For example, a create state built with end timestamp T reports T.longValue() here.
     */
    public long operationId() {
        return timestamp.longValue();
    }

    public SnapshotStatus status() {
        return status;
    }

    public Set<String> nodeNames() {
        return nodeNames;
    }

    public HybridTimestamp timestamp() {
        return timestamp;
    }

    public Set<String> tableNames() {
        return tableNames;
    }

    public String description() {
        return description;
    }

    @Override
    public String toString() {
        return S.toString(GlobalSnapshotState.class, this);
    }
}
