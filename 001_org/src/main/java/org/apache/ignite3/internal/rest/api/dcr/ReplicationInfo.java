package org.apache.ignite3.internal.rest.api.dcr;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Objects;

import org.apache.ignite3.internal.tostring.S;
import org.jetbrains.annotations.Nullable;

/** Contains detailed information about a specific replication process. */
@Schema(description = "Contains detailed information about a specific replication process.")
public class ReplicationInfo {
    @Schema(description = "Name of the replication.", requiredMode = REQUIRED)
    private final String name;

    @Schema(description = "URL of the source cluster.", requiredMode = REQUIRED)
    private final String sourceClusterAddress;

    @Schema(description = "Auth config of the connection to the source cluster.")
    @Nullable
    private final AuthConfig authConfig;

    @Schema(description = "SSL config of the connection to the source cluster.")
    @Nullable
    private final SslConfig sslConfig;

    @Schema(description = "Name of the source cluster.", requiredMode = REQUIRED)
    private final String sourceClusterName;

    @Schema(description = "Name of the target cluster.", requiredMode = REQUIRED)
    private final String targetClusterName;

    @Schema(description = "Name of the worker node on target cluster.", requiredMode = REQUIRED)
    private final String workerNodeName;

    /**
     * The 'PUBLIC' default is not applied in this class. An absent schemaName is stored and
     * returned as null.
     */
    @Schema(description = "Schema name for replication, defaults to 'PUBLIC' if not specified.")
    private final String schemaName;

    @Schema(description = "Current status of the replication.", requiredMode = REQUIRED)
    private final ReplicationStatus status;

    /**
     * Null when the key is absent. Callers of tableStatuses() must handle null.
     */
    @Schema(description = "Status of the replication per table.")
    @Nullable
    private final List<TableStatus> tableStatuses;

    @Schema(description = "List of replication errors encountered.")
    private final List<ReplicationError> errors;

    /**
     * Read from the JSON key "progress", not "fstProgress". The stated 0–100 percent range is not
     * enforced; any int is stored.
     */
    @Schema(description = "Progress of full state transfer. Indicates how much percent of initial data were transferred.")
    private final int fstProgress;

    /**
     * Constructor.
     *
     * @param name Name of the replication.
     * @param sourceClusterAddress URL of the source cluster.
     * @param authConfig Auth config of the connection to the source cluster.
     * @param sslConfig SSL config of the connection to the source cluster.
     * @param sourceClusterName Name of the source cluster.
     * @param targetClusterName Name of the target cluster.
     * @param workerNodeName Name of the worker node on target cluster.
     * @param schemaName Schema name for replication, defaults to 'PUBLIC' if not specified.
     * @param tableStatuses Status of the tables in replication.
     * @param status Current status of the replication.
     * @param fstProgress Progress of full state transfer. Indicates how much percent of initial data were transferred.
     * @param errors List of replication errors encountered.
     */
    @JsonCreator
    public ReplicationInfo(
            @JsonProperty("name") String name,
            @JsonProperty("sourceClusterAddress") String sourceClusterAddress,
            @Nullable @JsonProperty("sourceClusterAuthConfig") AuthConfig authConfig,
            @Nullable @JsonProperty("sourceClusterSslConfig") SslConfig sslConfig,
            @JsonProperty("sourceClusterName") String sourceClusterName,
            @JsonProperty("targetClusterName") String targetClusterName,
            @JsonProperty("workerNodeName") String workerNodeName,
            @JsonProperty("schemaName") String schemaName,
            @JsonProperty("tableStatuses") List<TableStatus> tableStatuses,
            @JsonProperty("status") ReplicationStatus status,
            @JsonProperty("progress") int fstProgress,
            @JsonProperty("errors") List<ReplicationError> errors
    ) {
        // Jackson binds arguments by name. Java callers must follow the parameter order, which
        // differs from field order: tableStatuses comes before status, and progress comes before
        // errors.
        this.name = name;
        this.sourceClusterAddress = sourceClusterAddress;
        this.authConfig = authConfig;
        this.sslConfig = sslConfig;
        this.sourceClusterName = sourceClusterName;
        this.targetClusterName = targetClusterName;
        this.workerNodeName = workerNodeName;
        this.schemaName = schemaName;
        this.status = status;
        this.fstProgress = fstProgress;
        // Both lists are kept by reference, so later changes to the caller's lists show through
        // the getters and affect equals and hashCode.
        this.errors = errors;
        this.tableStatuses = tableStatuses;

    }

    /** Name of the replication. */
    @JsonGetter
    public String name() {
        return name;
    }

    /** URL of the source cluster. */
    @JsonGetter
    public String sourceClusterAddress() {
        return sourceClusterAddress;
    }

    /** Auth config of the connection to the source cluster. */
    @JsonGetter
    @Nullable
    public AuthConfig authConfig() {
        return authConfig;
    }

    /** SSL config of the connection to the source cluster. */
    @JsonGetter
    @Nullable
    public SslConfig sslConfig() {
        return sslConfig;
    }

    /** Name of the source cluster. */
    @JsonGetter
    public String sourceClusterName() {
        return sourceClusterName;
    }

    /** Name of the target cluster. */
    @JsonGetter
    public String targetClusterName() {
        return targetClusterName;
    }

    /** Name of the worker node on target cluster. */
    @JsonGetter
    public String workerNodeName() {
        return workerNodeName;
    }

    /** Schema name for replication, defaults to 'PUBLIC' if not specified. */
    @JsonGetter
    public String schemaName() {
        return schemaName;
    }

    /** Current status of the replication. */
    @JsonGetter
    public ReplicationStatus status() {
        return status;
    }

    /** Progress of full state transfer. Indicates how much percent of initial data were transferred. */
    @JsonGetter
    public int fstProgress() {
        return fstProgress;
    }

    /** List of replication errors encountered. */
    @JsonGetter
    public List<ReplicationError> errors() {
        return errors;
    }

    /** Status of the replication per table. */
    @JsonGetter
    public List<TableStatus> tableStatuses() {
        return tableStatuses;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ReplicationInfo that = (ReplicationInfo) o;
        // Compares every field. Lists compare element by element in order, so the same errors in a
        // different order are unequal. status is an enum and is compared by identity.
        return Objects.equals(name, that.name) && Objects.equals(sourceClusterAddress, that.sourceClusterAddress)
                && Objects.equals(authConfig, that.authConfig) && Objects.equals(sslConfig, that.sslConfig) && Objects.equals(
                sourceClusterName, that.sourceClusterName) && Objects.equals(targetClusterName, that.targetClusterName)
                && Objects.equals(workerNodeName, that.workerNodeName) && Objects.equals(schemaName, that.schemaName)
                && status == that.status && Objects.equals(errors, that.errors) && Objects.equals(fstProgress,
                that.fstProgress) && Objects.equals(tableStatuses, that.tableStatuses);
    }

    @Override
    public int hashCode() {
        // Must hash exactly the fields equals compares. A field added to one method and not the
        // other breaks use in hash-based collections.
        return Objects.hash(
                name,
                sourceClusterAddress,
                authConfig,
                sslConfig,
                sourceClusterName,
                targetClusterName,
                workerNodeName,
                schemaName,
                status,
                fstProgress,
                errors,
                tableStatuses
        );
    }

    @Override
    public String toString() {
        return S.toString(this);
    }
}
