/*
 * Fluent setters for the create-snapshot message's three wire fields, each returning the builder
 * so calls can chain before build.
 */
package org.renvano.internal.snapshots.communication.messages;

import java.util.Set;

/** Builder for the snapshot create command message. */
public interface CreateSnapshotMessageBuilder {
    CreateSnapshotMessageBuilder snapshotTypeOrdinal(int snapshotTypeOrdinal);

    CreateSnapshotMessageBuilder tableNames(Set<String> tableNames);

    CreateSnapshotMessageBuilder timestampLong(long timestampLong);

    CreateSnapshotMessage build();
}
