/*
 * Carries the single snapshot identifier of a delete request; Jackson builds it through the
 * annotated constructor from the JSON property snapshotId and writes it back through the matching
 * getter.
 */
package org.apache.ignite3.internal.rest.api.snapshot;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import org.apache.ignite3.internal.tostring.S;

/** DTO with the params of a snapshot delete command. */
@Schema(description = "Snapshot restoration configuration.")
public class DeleteCommand {
    @Schema(description = "ID of the snapshot to delete")
    private final long snapshotId;

    /** Constructor. */
    @JsonCreator
    public DeleteCommand(
            @JsonProperty("snapshotId") long snapshotId
    ) {
        this.snapshotId = snapshotId;
    }

    /**
     * Serialized under the same property name the constructor reads, so the ID keeps its name
     * across a round trip.
     */
    @JsonGetter("snapshotId")
    public long snapshotId() {
        return snapshotId;
    }

    @Override
    public String toString() {
        return S.toString(this);
    }
}
