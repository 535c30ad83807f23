/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.configuration.tree;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.apache.ignite3.internal.configuration.tree.SchemaInfo.FieldInfo;
import org.jetbrains.annotations.Nullable;

/** A node of the configuration tree: the values of one schema's fields. */
public final class InnerNode {
    private SchemaInfo schema;

    @Nullable
    private String injectedName;

    private final Map<String, Object> values = new LinkedHashMap<>();

    private InnerNode(SchemaInfo schema) {
        this.schema = schema;
    }

    /** A node of the schema with its defaults; a polymorphic node with a default type takes that type. */
    public static InnerNode create(Class<?> schemaClass) {
        SchemaInfo schema = SchemaInfo.of(schemaClass);
        if (schema.isPolymorphic() && schema.typeId == null && schema.polymorphicIdField != null) {
            Object defaultType = schema.fields.get(schema.polymorphicIdField).defaultValue;
            if (defaultType instanceof String && !((String) defaultType).isEmpty()) {
                schema = schema.instance((String) defaultType);
            }
        }
        InnerNode node = new InnerNode(schema);
        node.fillDefaults();
        return node;
    }

    private void fillDefaults() {
        for (FieldInfo field : schema.fields.values()) {
            if (values.containsKey(field.name)) {
                continue;
            }
            switch (field.kind) {
                case VALUE:
                    values.put(field.name, field.defaultValue);
                    break;
                case POLYMORPHIC_ID:
                    values.put(field.name, schema.typeId);
                    break;
                case CONFIG:
                    values.put(field.name, create(field.type));
                    break;
                case NAMED:
                    values.put(field.name, new NamedListNode(field.type));
                    break;
                default:
                    break;
            }
        }
    }

    public SchemaInfo schema() {
        return schema;
    }

    /** Key of this node in its named list, or null. */
    public @Nullable String injectedName() {
        return injectedName;
    }

    void injectedName(String name) {
        this.injectedName = name;
    }

    /** Value, child node or named list of the field. */
    public @Nullable Object get(String field) {
        return values.get(field);
    }

    /** Sets a value, a child node or a named list. */
    public void set(String field, @Nullable Object value) {
        values.put(field, value);
    }

    /** Field information, or an error for an unknown field. */
    public FieldInfo field(String name) {
        FieldInfo field = schema.fields.get(name);
        if (field == null) {
            throw new IllegalArgumentException("'" + schema.schemaClass.getSimpleName().replace("ConfigurationSchema", "")
                    + "' configuration doesn't have the '" + name + "' sub-configuration");
        }
        return field;
    }

    /** Gives a polymorphic node another type; values of the common fields stay. */
    public void convert(String typeId) {
        if (!schema.isPolymorphic()) {
            throw new IllegalArgumentException(schema.schemaClass.getName() + " is not polymorphic");
        }
        if (Objects.equals(schema.typeId, typeId)) {
            return;
        }
        SchemaInfo target = schema.instance(typeId);
        values.keySet().retainAll(SchemaInfo.of(target.polymorphicBase).fields.keySet());
        schema = target;
        fillDefaults();
        values.put(schema.polymorphicIdField, typeId);
    }

    /** A deep copy. */
    public InnerNode copy() {
        InnerNode copy = new InnerNode(schema);
        copy.injectedName = injectedName;
        values.forEach((k, v) -> copy.values.put(k, copyValue(v)));
        return copy;
    }

    static Object copyValue(Object v) {
        if (v instanceof InnerNode) {
            return ((InnerNode) v).copy();
        } else if (v instanceof NamedListNode) {
            return ((NamedListNode) v).copy();
        } else if (v != null && v.getClass().isArray()) {
            int length = Array.getLength(v);
            Object copy = Array.newInstance(v.getClass().getComponentType(), length);
            System.arraycopy(v, 0, copy, 0, length);
            return copy;
        }
        return v;
    }

    /** Whether two values, nodes or named lists hold the same content. */
    public static boolean contentEquals(@Nullable Object a, @Nullable Object b) {
        if (a instanceof InnerNode && b instanceof InnerNode) {
            InnerNode x = (InnerNode) a;
            InnerNode y = (InnerNode) b;
            if (x.schema != y.schema || !x.values.keySet().equals(y.values.keySet())) {
                return false;
            }
            return x.values.keySet().stream().allMatch(k -> contentEquals(x.values.get(k), y.values.get(k)));
        } else if (a instanceof NamedListNode && b instanceof NamedListNode) {
            return ((NamedListNode) a).contentEquals((NamedListNode) b);
        }
        return Objects.deepEquals(a, b);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        values.forEach((k, v) -> {
            FieldInfo f = schema.fields.get(k);
            sb.append(sb.length() > 1 ? ", " : "").append(k).append('=')
                    .append(f != null && f.secret ? "********" : v instanceof Object[] ? Arrays.toString((Object[]) v) : v);
        });
        return sb.append('}').toString();
    }
}
