/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.cluster.management.raft;

import org.jetbrains.annotations.Nullable;

/** Result of a join validation: valid, or an error description. */
public record ValidationResult(@Nullable String errorDescription) {
    public static ValidationResult successfulResult() {
        return new ValidationResult(null);
    }

    public static ValidationResult errorResult(String errorDescription) {
        return new ValidationResult(errorDescription);
    }

    public boolean isValid() {
        return errorDescription == null;
    }
}
