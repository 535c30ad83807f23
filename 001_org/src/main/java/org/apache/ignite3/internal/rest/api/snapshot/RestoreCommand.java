/*
 * Holds a restore request: a snapshot ID plus the tables to restore, built by Jackson through the
 * annotated constructor. The constructor turns the table collection into an unmodifiable set and
 * rejects blank names before it stores the ID.
 */
package org.apache.ignite3.internal.rest.api.snapshot;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.apache.ignite3.internal.tostring.S;
import org.apache.ignite3.internal.util.StringUtils;
import org.jetbrains.annotations.Nullable;

/** DTO with the params of a snapshot restore command. */
@Schema(description = "Snapshot restoration configuration.")
public class RestoreCommand {
    @Schema(description = "ID of the snapshot to restore")
    private final long snapshotId;

    @Schema(description = "Set of fully-qualified table names to restore.")
    private final Set<String> tableNames;

    /** Constructor. */
    @JsonCreator
    public RestoreCommand(
            @JsonProperty("snapshotId") long snapshotId,
            @JsonProperty("tableNames") @Nullable Collection<String> tableNames
    ) {
        // A missing tableNames property gives an empty set. Otherwise Set.copyOf makes an
        // unmodifiable copy, so ["A", "A"] becomes one entry, and a null element throws
        // NullPointerException.
        this.tableNames = tableNames == null ? Collections.emptySet() : Set.copyOf(tableNames);
        // The check runs on the copied set, but the error message shows the caller's original
        // collection.
        if (this.tableNames.stream().anyMatch(StringUtils::nullOrBlank)) {
            throw new IllegalArgumentException("Table names must not contain blank strings: " + tableNames);
        }

        this.snapshotId = snapshotId;
    }

    @JsonGetter("snapshotId")
    public long snapshotId() {
        return snapshotId;
    }

    @JsonGetter("tableNames")
    public Set<String> tableNames() {
        return tableNames;
    }

    @Override
    public String toString() {
        return S.toString(this);
    }
}
