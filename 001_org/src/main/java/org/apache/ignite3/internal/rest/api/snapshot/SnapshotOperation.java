/*
 * Describes one snapshot operation as returned over REST: its ID, status, type and start time,
 * plus optional details such as related snapshot IDs, the tables involved, a description, a node
 * name and a saved row count. Jackson builds it from JSON through the annotated constructor, which
 * turns the status and type strings into enum constants. Each getter writes its field back under
 * the same property name.
 */
package org.apache.ignite3.internal.rest.api.snapshot;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.NOT_REQUIRED;
import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

/** Snapshot operation info. */
@Schema(description = "Snapshot operation info.")
public class SnapshotOperation {
    @Schema(description = "ID of the operation.", requiredMode = REQUIRED)
    private final long operationId;

    @Schema(description = "Status of the operation.", requiredMode = REQUIRED)
    private final SnapshotStatus status;

    @Schema(description = "Type of the operation.", requiredMode = REQUIRED)
    private final SnapshotOperationType operation;

    /**
     * Counts milliseconds from the Unix epoch, so a value of 60000 means one minute past it.
     */
    @Schema(description = "Time at which operation started in milliseconds since Unix Epoch format.", requiredMode = REQUIRED)
    private final long startTimeEpochMilli;

    /**
     * A boxed Long lets an absent ID stay null, which is distinct from an ID of 0.
     */
    @Schema(description = "Target snapshot ID, for restore operations", requiredMode = NOT_REQUIRED)
    @Nullable
    private final Long targetSnapshotId;

    @Schema(description = "Base Snapshot ID, for create operations", requiredMode = NOT_REQUIRED)
    @Nullable
    private final Long baseSnapshotId;

    @Schema(description = "Target table names. Empty list means that all tables were used.", requiredMode = NOT_REQUIRED)
    private final Set<String> tableNames;

    @Schema(description = "Description of the operation.", requiredMode = NOT_REQUIRED)
    @Nullable
    private final String description;

    @Schema(description = "Name of the node.", requiredMode = NOT_REQUIRED)
    @Nullable
    private final String nodeName;

    @Schema(description = "Number of rows saved.", requiredMode = NOT_REQUIRED)
    @Nullable
    private final Long rowsSaved;

    /** Constructor. */
    @JsonCreator
    public SnapshotOperation(
            @JsonProperty("operationId") long operationId,
            @JsonProperty("status") String status,
            @JsonProperty("operation") String operation,
            @JsonProperty("startTimeEpochMilli") long startTimeEpochMilli,
            @JsonProperty("targetSnapshotId") @Nullable Long targetSnapshotId,
            @JsonProperty("baseSnapshotId") @Nullable Long baseSnapshotId,
            @JsonProperty("tableNames") Set<String> tableNames,
            @Nullable @JsonProperty("description") String description,
            @Nullable @JsonProperty("nodeName") String nodeName,
            @Nullable @JsonProperty("rowsSaved") Long rowsSaved
    ) {
        this.operationId = operationId;
        // Enum.valueOf needs an exact, case-sensitive constant name. An unknown status string
        // throws IllegalArgumentException and a null one throws NullPointerException, so
        // construction fails rather than storing an unmapped status.
        this.status = SnapshotStatus.valueOf(status);
        // The operation type goes through the same conversion: the JSON carries strings while the
        // getters expose enum values.
        this.operation = SnapshotOperationType.valueOf(operation);
        this.startTimeEpochMilli = startTimeEpochMilli;
        this.targetSnapshotId = targetSnapshotId;
        this.baseSnapshotId = baseSnapshotId;
        // Stored as given, with no copy or null check, unlike RestoreCommand, which copies its
        // names into an unmodifiable set.
        this.tableNames = tableNames;
        this.description = description;

        this.nodeName = nodeName;

        // Null when no row count is reported, which differs from a count of zero rows.
        this.rowsSaved = rowsSaved;
    }

    @JsonGetter("operationId")
    public long operationId() {
        return operationId;
    }

    /**
     * Returns the enum parsed in the constructor, which Jackson by default writes out by its
     * constant name.
     */
    @JsonGetter("status")
    public SnapshotStatus status() {
        return status;
    }

    @JsonGetter("operation")
    public SnapshotOperationType operation() {
        return operation;
    }

    @JsonGetter("startTimeEpochMilli")
    public long startTimeEpochMilli() {
        return startTimeEpochMilli;
    }

    @JsonGetter("description")
    @Nullable
    public String description() {
        return description;
    }

    @JsonGetter("rowsSaved")
    @Nullable
    public Long rowsSaved() {
        return rowsSaved;
    }

    @JsonGetter("nodeName")
    @Nullable
    public String nodeName() {
        return nodeName;
    }

    @JsonGetter("targetSnapshotId")
    @Nullable
    public Long targetSnapshotId() {
        return targetSnapshotId;
    }

    @JsonGetter("baseSnapshotId")
    @Nullable
    public Long baseSnapshotId() {
        return baseSnapshotId;
    }

    @JsonGetter("tableNames")
    public Set<String> tableNames() {
        return tableNames;
    }
}
