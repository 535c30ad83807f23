/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.configuration.validation;

import org.apache.ignite3.configuration.RootKey;
import org.jetbrains.annotations.Nullable;

/** What a validator sees of a change. */
public interface ValidationContext<VIEW> {
    /** Dotted key of the value being validated. */
    String currentKey();

    /** The value before the change; null when there was none (the configuration at start). */
    @Nullable VIEW getOldValue();

    /** The value after the change. */
    VIEW getNewValue();

    /** A root before the change; null when there was none. */
    <ROOT> @Nullable ROOT getOldRoot(RootKey<?, ROOT> rootKey);

    /** A root after the change. */
    <ROOT> ROOT getNewRoot(RootKey<?, ROOT> rootKey);

    /** Reports an issue; any issue refuses the change. */
    void addIssue(ValidationIssue issue);
}
