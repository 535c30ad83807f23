/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.configuration;

import java.util.List;
import java.util.stream.Collectors;
import org.apache.ignite3.configuration.validation.ValidationIssue;

/** A configuration change refused by validators. */
public class ConfigurationValidationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final transient List<ValidationIssue> issues;

    public ConfigurationValidationException(List<ValidationIssue> issues) {
        super("Validation did not pass for keys: " + issues.stream()
                .map(issue -> "[" + issue.key() + ", " + issue.message() + "]")
                .collect(Collectors.joining(", ")));
        this.issues = List.copyOf(issues);
    }

    public List<ValidationIssue> getIssues() {
        return issues;
    }
}
