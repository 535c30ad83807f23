package org.apache.ignite3.internal.rest.api.node;

import io.swagger.v3.oas.annotations.media.Schema;

/** Possible node statuses. */
@Schema(description = "Possible node statuses.")
public enum State {
    /** Node is starting. */
    STARTING,

    /** Node has started. */
    STARTED,

    /** Node is stopping. */
    STOPPING,
}
