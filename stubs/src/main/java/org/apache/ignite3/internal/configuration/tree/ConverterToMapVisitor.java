/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.configuration.tree;

/** Settings for turning a configuration tree into maps and lists. */
public final class ConverterToMapVisitor {
    private final boolean maskSecretValues;

    private ConverterToMapVisitor(boolean maskSecretValues) {
        this.maskSecretValues = maskSecretValues;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Whether secret values are shown masked. */
    public boolean maskSecretValues() {
        return maskSecretValues;
    }

    /** Builder. */
    public static final class Builder {
        /**
         * Only the masking option exists here. Ignite's builder also offers other options, such as
         * includeInternal.
         */
        private boolean maskSecretValues = true;

        public Builder maskSecretValues(boolean mask) {
            this.maskSecretValues = mask;
            return this;
        }

        public ConverterToMapVisitor build() {
            return new ConverterToMapVisitor(maskSecretValues);
        }
    }
}
