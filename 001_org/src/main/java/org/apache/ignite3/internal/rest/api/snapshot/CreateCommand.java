/*
 * Holds the body of a snapshot create request as Jackson reads it: the constructor checks and
 * normalizes the three properties once, and the getters return them under the same JSON names, so
 * the object never changes after it is built.
 */
package org.apache.ignite3.internal.rest.api.snapshot;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import org.apache.ignite3.internal.tostring.S;
import org.jetbrains.annotations.Nullable;

/** DTO with the params of a snapshot create command. */
@Schema(description = "Snapshot creation configuration.")
public class CreateCommand {
    @Schema(description = "Type of the snapshot: FULL or INCREMENTAL.")
    private final SnapshotType snapshotType;

    @Schema(description = "Set of table names to save. Empty set means all tables.")
    private final Set<String> tableNames;

    @Schema(description = "Time as of which the snapshot is taken, in milliseconds since Unix Epoch; now if absent.")
    @Nullable
    private final Long startTimeEpochMilli;

    /** Constructor. */
    @JsonCreator
    public CreateCommand(
            @JsonProperty("snapshotType") SnapshotType snapshotType,
            @JsonProperty("tableNames") @Nullable Collection<String> tableNames,
            @JsonProperty("startTimeEpochMilli") @Nullable Long startTimeEpochMilli
    ) {
        // A missing snapshotType fails construction with a NullPointerException naming the field,
        // before any other property is kept.
        this.snapshotType = Objects.requireNonNull(snapshotType, "snapshotType");
        // Null becomes the empty set, meaning all tables; otherwise an unmodifiable copy collapses
        // duplicates, so ["A", "A"] gives {"A"}, and a null element throws.
        this.tableNames = tableNames == null ? Set.of() : Set.copyOf(tableNames);
        // Kept unchecked: no range test is applied, so a negative or future value passes through.
        this.startTimeEpochMilli = startTimeEpochMilli;
    }

    @JsonGetter("snapshotType")
    public SnapshotType snapshotType() {
        return snapshotType;
    }

    @JsonGetter("tableNames")
    public Set<String> tableNames() {
        return tableNames;
    }

    @JsonGetter("startTimeEpochMilli")
    @Nullable
    public Long startTimeEpochMilli() {
        return startTimeEpochMilli;
    }

    @Override
    public String toString() {
        return S.toString(this);
    }
}
