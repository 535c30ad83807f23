package org.apache.ignite3.internal.rest.api.metric;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Metric source provided by a module.
 */
@Schema(description = "A list of metric sources provided by modules.")
public class MetricSource {
    @Schema(description = "Metric source name.", requiredMode = REQUIRED)
    private final String name;

    /**
     * The explicit names on the getters fix the JSON keys to "name" and "enabled", matching the
     * constructor, whatever the methods are called.
     */
    @Schema(description = "If True, the metric is tracked. Otherwise, the metric is not tracked.", requiredMode = REQUIRED)
    private final boolean enabled;

    /**
     * Constructor.
     *
     * @param name Metric source name.
     * @param enabled If True, the metric is tracked. Otherwise, the metric is not tracked.
     */
    @JsonCreator
    public MetricSource(
            @JsonProperty("name") String name,
            @JsonProperty("enabled") boolean enabled
    ) {
        // No validation. Under Jackson's default handling, an omitted "enabled" key binds as
        // false, because the parameter is a primitive.
        this.name = name;
        this.enabled = enabled;
    }

    /** Returns metric source name. */
    @JsonGetter("name")
    public String name() {
        return name;
    }

    /** Returns {@code true} if enabled. Otherwise, returns {@code false}. */
    @JsonGetter("enabled")
    public boolean enabled() {
        return enabled;
    }
}
