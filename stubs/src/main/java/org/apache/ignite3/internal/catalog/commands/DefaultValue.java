/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.catalog.commands;

import java.io.Serializable;
import org.jetbrains.annotations.Nullable;

/** Default value of a column: a constant or a function call. */
public abstract class DefaultValue implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Kinds of default value. */
    public enum Type {
        CONSTANT,
        FUNCTION_CALL
    }

    private final Type type;

    private DefaultValue(Type type) {
        this.type = type;
    }

    public Type type() {
        return type;
    }

    public static DefaultValue constant(@Nullable Object value) {
        return new ConstantValue(value);
    }

    public static DefaultValue functionCall(String functionName) {
        return new FunctionCall(functionName);
    }

    /** A constant default. */
    public static class ConstantValue extends DefaultValue {
        private static final long serialVersionUID = 1L;

        private final @Nullable Object value;

        private ConstantValue(@Nullable Object value) {
            super(Type.CONSTANT);
            this.value = value;
        }

        public @Nullable Object value() {
            return value;
        }
    }

    /** A default computed by a function. */
    public static class FunctionCall extends DefaultValue {
        private static final long serialVersionUID = 1L;

        private final String functionName;

        private FunctionCall(String functionName) {
            super(Type.FUNCTION_CALL);
            this.functionName = functionName;
        }

        public String functionName() {
            return functionName;
        }
    }
}
