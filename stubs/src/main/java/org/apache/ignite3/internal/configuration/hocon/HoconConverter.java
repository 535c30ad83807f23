/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.configuration.hocon;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueFactory;
import com.typesafe.config.ConfigValueType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.apache.ignite3.internal.configuration.SuperRoot;
import org.apache.ignite3.internal.configuration.tree.ConfigurationSource;
import org.apache.ignite3.internal.configuration.tree.ConverterToMapVisitor;
import org.apache.ignite3.internal.configuration.tree.InnerNode;
import org.apache.ignite3.internal.configuration.tree.NamedListNode;
import org.apache.ignite3.internal.configuration.tree.SchemaInfo;
import org.apache.ignite3.internal.configuration.tree.SchemaInfo.FieldInfo;

/** Reads configuration trees from HOCON and writes them back. */
public final class HoconConverter {
    private HoconConverter() {
    }

    /** A source that writes the roots of the HOCON object that the tree knows; other top-level keys are skipped. */
    public static ConfigurationSource hoconSource(ConfigObject hoconRoot) {
        return superRoot -> {
            for (Map.Entry<String, ConfigValue> entry : hoconRoot.entrySet()) {
                InnerNode root = superRoot.getOrCreateRoot(entry.getKey());
                if (root != null) {
                    fill(root, object(entry.getValue(), entry.getKey()), new ArrayList<>(List.of(entry.getKey())), superRoot);
                }
            }
        };
    }

    private static void fill(InnerNode node, ConfigObject object, List<String> path, SuperRoot tree) {
        String idField = node.schema().polymorphicIdField;
        if (idField != null && object.containsKey(idField)) {
            node.convert(object.toConfig().getString(idField));
            tree.changed(child(path, idField));
        }
        for (Map.Entry<String, ConfigValue> entry : object.entrySet()) {
            String key = entry.getKey();
            FieldInfo field = node.field(key);
            List<String> fieldPath = child(path, key);
            switch (field.kind) {
                case POLYMORPHIC_ID:
                case INJECTED_NAME:
                    break;
                case CONFIG:
                    fill((InnerNode) node.get(key), object(entry.getValue(), key), fieldPath, tree);
                    break;
                case NAMED: {
                    NamedListNode list = (NamedListNode) node.get(key);
                    tree.changed(fieldPath);
                    for (Map.Entry<String, ConfigValue> element : object(entry.getValue(), key).entrySet()) {
                        List<String> elementPath = child(fieldPath, element.getKey());
                        tree.changed(elementPath);
                        fill(list.getOrCreate(element.getKey()), object(element.getValue(), element.getKey()), elementPath, tree);
                    }
                    break;
                }
                default:
                    node.set(key, convert(entry.getValue(), field.type, String.join(".", fieldPath)));
                    tree.changed(fieldPath);
            }
        }
    }

    private static ConfigObject object(ConfigValue value, String key) {
        if (value.valueType() != ConfigValueType.OBJECT) {
            throw new IllegalArgumentException("'" + key + "' is expected to be a configuration object");
        }
        return (ConfigObject) value;
    }

    private static Object convert(ConfigValue value, Class<?> type, String key) {
        Config config = value.atKey("v");
        if (type == String.class) {
            return config.getString("v");
        } else if (type == boolean.class || type == Boolean.class) {
            return config.getBoolean("v");
        } else if (type == int.class || type == Integer.class) {
            return config.getInt("v");
        } else if (type == long.class || type == Long.class) {
            return config.getLong("v");
        } else if (type == double.class || type == Double.class) {
            return config.getDouble("v");
        } else if (type == float.class || type == Float.class) {
            return (float) config.getDouble("v");
        } else if (type == String[].class) {
            return config.getStringList("v").toArray(new String[0]);
        } else if (type == int[].class) {
            return config.getIntList("v").stream().mapToInt(Integer::intValue).toArray();
        } else if (type == long[].class) {
            return config.getLongList("v").stream().mapToLong(Long::longValue).toArray();
        }
        // Only the types above are read, and any other value type, such as byte, short, char or
        // UUID, is refused here. Ignite's HOCON reader also converts those types.
        throw new IllegalArgumentException("Unsupported type of configuration value '" + key + "': " + type.getName());
    }

    /** The subtree at the path (root name first) as a HOCON value. */
    public static ConfigValue represent(SuperRoot superRoot, List<String> path, ConverterToMapVisitor visitor) {
        Object value = superRoot.at(path);
        return ConfigValueFactory.fromAnyRef(toPlain(value, visitor));
    }

    private static Object toPlain(Object value, ConverterToMapVisitor visitor) {
        if (value instanceof InnerNode) {
            InnerNode node = (InnerNode) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (FieldInfo field : node.schema().fields.values()) {
                if (field.kind == SchemaInfo.Kind.INJECTED_NAME) {
                    continue;
                }
                Object plain = toPlain(node.get(field.name), visitor);
                map.put(field.name, field.secret && visitor.maskSecretValues() && plain != null ? "********" : plain);
            }
            return map;
        } else if (value instanceof NamedListNode) {
            NamedListNode list = (NamedListNode) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (String key : list.keys()) {
                map.put(key, toPlain(list.get(key), visitor));
            }
            return map;
        } else if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        } else if (value instanceof int[]) {
            return Arrays.stream((int[]) value).boxed().toList();
        } else if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().toList();
        }
        return value;
    }

    private static List<String> child(List<String> path, String key) {
        List<String> child = new ArrayList<>(path);
        child.add(key);
        return child;
    }
}
