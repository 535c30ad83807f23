/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.catalog.commands;

import org.apache.ignite3.sql.ColumnType;
import org.jetbrains.annotations.Nullable;

/** Definition of a column in a catalog command. */
public class ColumnParams {
    private String name;

    private ColumnType type;

    private boolean nullable;

    private @Nullable Integer length;

    private @Nullable Integer precision;

    private @Nullable Integer scale;

    private @Nullable DefaultValue defaultValue;

    private ColumnParams() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public String name() {
        return name;
    }

    public ColumnType type() {
        return type;
    }

    public boolean nullable() {
        return nullable;
    }

    public @Nullable Integer length() {
        return length;
    }

    public @Nullable Integer precision() {
        return precision;
    }

    public @Nullable Integer scale() {
        return scale;
    }

    public @Nullable DefaultValue defaultValue() {
        return defaultValue;
    }

    /** Builder of column params. */
    public static class Builder {
        private final ColumnParams params = new ColumnParams();

        public Builder name(String name) {
            params.name = name;
            return this;
        }

        public Builder type(ColumnType type) {
            params.type = type;
            return this;
        }

        public Builder nullable(boolean nullable) {
            params.nullable = nullable;
            return this;
        }

        public Builder length(@Nullable Integer length) {
            params.length = length;
            return this;
        }

        public Builder precision(@Nullable Integer precision) {
            params.precision = precision;
            return this;
        }

        public Builder scale(@Nullable Integer scale) {
            params.scale = scale;
            return this;
        }

        public Builder defaultValue(@Nullable DefaultValue defaultValue) {
            params.defaultValue = defaultValue;
            return this;
        }

        public ColumnParams build() {
            // Only a missing name or type is refused here, unlike the platform's builder, which
            // also checks the length, precision and scale a type needs.
            if (params.name == null || params.type == null) {
                throw new IllegalArgumentException("A column needs a name and a type");
            }
            return params;
        }
    }
}
