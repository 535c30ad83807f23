/*
 * Holds one table column's definition in a form Jackson can write to and read from JSON. It is
 * built either from a catalog column descriptor or from JSON through the annotated constructor,
 * and turned back into catalog column params by toColumnParams. The default value is kept as a
 * polymorphic DefaultValueView, so the JSON records whether it was a function call or a constant.
 */
package org.renvano.internal.snapshots.meta;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.apache.ignite3.internal.catalog.commands.ColumnParams;
import org.apache.ignite3.internal.catalog.commands.DefaultValue;
import org.apache.ignite3.internal.catalog.descriptors.CatalogTableColumnDescriptor;
import org.apache.ignite3.sql.ColumnType;
import org.jetbrains.annotations.Nullable;

/**
 * Table column descriptor view.
 */
@SuppressWarnings("unused")
public class TableColumnDescriptorView {
    private final String name;
    private final ColumnType type;
    private final boolean nullable;
    private final int length;
    private final int precision;
    private final int scale;

    @Nullable
    private final DefaultValueView defaultValue;

    @JsonCreator
    public TableColumnDescriptorView(
            @JsonProperty("name") String name,
            @JsonProperty("type") ColumnType type,
            @JsonProperty("nullable") boolean nullable,
            @JsonProperty("length") int length,
            @JsonProperty("precision") int precision,
            @JsonProperty("scale") int scale,
            @JsonProperty("defaultValue") @Nullable DefaultValueView defaultValue
    ) {
        this.name = name;
        this.type = type;
        this.nullable = nullable;
        this.length = length;
        this.precision = precision;
        this.scale = scale;
        this.defaultValue = defaultValue;
    }

    /**
     * Copies every catalog field directly. The default value is converted through
     * DefaultValueView.create, which keeps a missing default as null.
     */
    TableColumnDescriptorView(CatalogTableColumnDescriptor descriptor) {
        this(
                descriptor.name(),
                descriptor.type(),
                descriptor.nullable(),
                descriptor.length(),
                descriptor.precision(),
                descriptor.scale(),
                DefaultValueView.create(descriptor.defaultValue())
        );
    }

    @JsonProperty("name")
    public String name() {
        return name;
    }

    @JsonProperty("type")
    public ColumnType type() {
        return type;
    }

    @JsonProperty("nullable")
    public boolean nullable() {
        return nullable;
    }

    @JsonProperty("length")
    public int length() {
        return length;
    }

    @JsonProperty("precision")
    public int precision() {
        return precision;
    }

    @JsonProperty("scale")
    public int scale() {
        return scale;
    }

    @JsonProperty("defaultValue")
    public @Nullable DefaultValueView defaultValue() {
        return defaultValue;
    }

    /** Default value view. */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
    @JsonSubTypes({
            // The nested default value object carries its own "type" property holding
            // "functionCall" or "constant", which Jackson uses to pick the subclass, for example
            // {"type":"constant","value":5}. This is separate from the column's own "type"
            // property, which holds the ColumnType.
            @JsonSubTypes.Type(value = FunctionCallDefaultValueView.class, name = "functionCall"),
            @JsonSubTypes.Type(value = ConstantDefaultValueView.class, name = "constant")
    })
    public abstract static class DefaultValueView {
        // Maps the catalog default to a view by its type tag. Each cast relies on that tag
        // matching the concrete DefaultValue subclass.
        public static @Nullable DefaultValueView create(@Nullable DefaultValue value) {
            if (value == null) {
                return null;
            }

            switch (value.type()) {
                case FUNCTION_CALL:
                    return new FunctionCallDefaultValueView(((DefaultValue.FunctionCall) value).functionName());

                case CONSTANT:
                    return new ConstantDefaultValueView(((DefaultValue.ConstantValue) value).value());

                default:
                    throw new IllegalArgumentException("Unknown DefaultValue type: " + value.type());
            }
        }

        // Reverses create, rebuilding a catalog DefaultValue from the view.
        public abstract DefaultValue toDefaultValue();
    }

    /** View for a function call as default value. */
    public static class FunctionCallDefaultValueView extends DefaultValueView {
        private final String functionName;

        @JsonCreator
        public FunctionCallDefaultValueView(@JsonProperty("functionName") String functionName) {
            this.functionName = functionName;
        }

        @JsonProperty("functionName")
        public String functionName() {
            return functionName;
        }

        @Override
        public DefaultValue toDefaultValue() {
            return DefaultValue.functionCall(functionName);
        }
    }

    /** View for constant as default value. */
    public static class ConstantDefaultValueView extends DefaultValueView {
        /**
         * Declared as Object, so on deserialization Jackson fills it with its default Java type
         * for the JSON value, such as Integer, String or Double.
         */
        @Nullable
        private final Object value;

        @JsonCreator
        public ConstantDefaultValueView(@JsonProperty("value") @Nullable Object value) {
            this.value = value;
        }

        @JsonProperty("value")
        public @Nullable Object value() {
            return value;
        }

        @Override
        public DefaultValue toDefaultValue() {
            return DefaultValue.constant(value);
        }
    }

    /**
     * Builds column params from this descriptor view.
     *
     * @return Column params.
     */
    public ColumnParams toColumnParams() {
        // Precision, length and scale are passed only when the column type allows them, and null
        // otherwise. A stored length on a type whose lengthAllowed() is false is therefore dropped
        // rather than given to the builder.
        ColumnParams.Builder builder = ColumnParams.builder()
                .name(name)
                .precision(type.precisionAllowed() ? precision : null)
                .type(type)
                .length(type.lengthAllowed() ? length : null)
                .nullable(nullable)
                .scale(type.scaleAllowed() ? scale : null);

        // With no default value, the builder's default is left untouched rather than set to null.
        if (defaultValue != null) {
            builder.defaultValue(defaultValue.toDefaultValue());
        }

        return builder.build();
    }
}
