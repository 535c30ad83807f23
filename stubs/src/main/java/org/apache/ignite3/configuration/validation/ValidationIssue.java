/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.configuration.validation;

/** Why a configuration value is refused. */
public class ValidationIssue {
    private final String key;

    private final String message;

    public ValidationIssue(String key, String message) {
        this.key = key;
        this.message = message;
    }

    public String key() {
        return key;
    }

    public String message() {
        return message;
    }

    @Override
    public String toString() {
        return "ValidationIssue [key=" + key + ", message=" + message + "]";
    }
}
