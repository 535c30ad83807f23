package org.apache.ignite3.internal.rest.api.dcr;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.NOT_REQUIRED;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Request body for creating a replication. The auth and SSL settings are read from the JSON keys
 * "sourceClusterAuthConfig" and "sourceClusterSslConfig", not from the field names. Keep those
 * keys if the parameters are renamed.
 */
@Schema(description = "DTO for creating a cluster replication request.")
public class CreateReplicationRequest {
    @Schema(description = "Replication name.")
    private final String name;

    @Schema(description = "Address of the source cluster.")
    private final String sourceClusterAddress;

    @Schema(description = "Auth config of the connection to the source cluster.", requiredMode = NOT_REQUIRED)
    @Nullable
    private final AuthConfig authConfig;

    @Schema(description = "SSL config of the connection to the source cluster.", requiredMode = NOT_REQUIRED)
    @Nullable
    private final SslConfig sslConfig;

    @Schema(description = "List of replication nodes names on target cluster.", requiredMode = NOT_REQUIRED)
    private final Set<String> replicationNodes;

    /**
     * Constructor.
     *
     * @param name Replication name.
     * @param sourceClusterAddress Address of the source cluster.
     * @param authConfig Auth config of the connection to the source cluster.
     * @param sslConfig SSL config of the connection to the source cluster.
     * @param replicationNodes List of replication nodes names on target cluster.
     */
    @JsonCreator
    public CreateReplicationRequest(
            @JsonProperty("name") String name,
            @JsonProperty("sourceClusterAddress") String sourceClusterAddress,
            @Nullable @JsonProperty("sourceClusterAuthConfig") AuthConfig authConfig,
            @Nullable @JsonProperty("sourceClusterSslConfig") SslConfig sslConfig,
            @JsonProperty("replicationNodes") Set<String> replicationNodes
    ) {
        // Nothing is validated here. A missing name or address reaches the caller as null.
        this.name = name;
        this.sourceClusterAddress = sourceClusterAddress;
        this.authConfig = authConfig;
        this.sslConfig = sslConfig;
        // The caller's set is stored without a copy. It is null when "replicationNodes" is
        // omitted, since the property is not required.
        this.replicationNodes = replicationNodes;
    }

    /** Replication name. */
    @JsonGetter
    public String name() {
        return name;
    }

    /** Address of the source cluster. */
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

    /** List of replication nodes names on target cluster. */
    @JsonGetter
    public Set<String> replicationNodes() {
        return replicationNodes;
    }
}
