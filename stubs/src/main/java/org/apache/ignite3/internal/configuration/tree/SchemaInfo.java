/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.configuration.tree;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.ignite3.configuration.annotation.ConfigValue;
import org.apache.ignite3.configuration.annotation.InjectedName;
import org.apache.ignite3.configuration.annotation.NamedConfigValue;
import org.apache.ignite3.configuration.annotation.PolymorphicConfig;
import org.apache.ignite3.configuration.annotation.PolymorphicConfigInstance;
import org.apache.ignite3.configuration.annotation.PolymorphicId;
import org.apache.ignite3.configuration.annotation.Secret;
import org.apache.ignite3.configuration.annotation.Value;
import org.jetbrains.annotations.Nullable;

/** What a configuration schema class declares: its fields, their defaults and its generated-style interfaces. */
public final class SchemaInfo {
    /** Kinds of schema fields. */
    public enum Kind { VALUE, CONFIG, NAMED, POLYMORPHIC_ID, INJECTED_NAME }

    /** One field of a schema. */
    public static final class FieldInfo {
        public final String name;

        public final Kind kind;

        /** Java type of a value; schema class of a nested configuration or of the elements of a named list. */
        public final Class<?> type;

        public final boolean secret;

        @Nullable
        public final Object defaultValue;

        public final List<Annotation> annotations;

        FieldInfo(Field field, Kind kind, @Nullable Object defaultValue) {
            this.name = field.getName();
            this.kind = kind;
            this.type = field.getType();
            this.secret = field.isAnnotationPresent(Secret.class);
            this.defaultValue = defaultValue;
            this.annotations = List.of(field.getAnnotations());
        }
    }

    private static final Map<Class<?>, SchemaInfo> CACHE = new ConcurrentHashMap<>();

    private static final Map<Class<?>, Map<String, Class<?>>> POLYMORPHIC_INSTANCES = new ConcurrentHashMap<>();

    public final Class<?> schemaClass;

    /** Fields by name, the base schema's first. */
    public final Map<String, FieldInfo> fields;

    /** Name of the type id field of a polymorphic schema, else null. */
    @Nullable
    public final String polymorphicIdField;

    /** Base schema of a polymorphic schema (itself for the base), else null. */
    @Nullable
    public final Class<?> polymorphicBase;

    /** Type id of a polymorphic instance schema, else null. */
    @Nullable
    public final String typeId;

    private SchemaInfo(Class<?> schemaClass) {
        this.schemaClass = schemaClass;
        Object defaults = newInstance(schemaClass);
        Map<String, FieldInfo> map = new LinkedHashMap<>();
        String idField = null;
        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> c = schemaClass; c != null && c != Object.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !Modifier.isPublic(field.getModifiers())) {
                    continue;
                }
                Kind kind;
                if (field.isAnnotationPresent(PolymorphicId.class)) {
                    kind = Kind.POLYMORPHIC_ID;
                    idField = field.getName();
                } else if (field.isAnnotationPresent(InjectedName.class)) {
                    kind = Kind.INJECTED_NAME;
                } else if (field.isAnnotationPresent(Value.class)) {
                    kind = Kind.VALUE;
                } else if (field.isAnnotationPresent(ConfigValue.class)) {
                    kind = Kind.CONFIG;
                } else if (field.isAnnotationPresent(NamedConfigValue.class)) {
                    kind = Kind.NAMED;
                } else {
                    continue;
                }
                Object defaultValue = null;
                // Every value and type id field takes its initializer as its default, whatever its
                // annotation says; in Ignite a value field has a default only when its annotation
                // sets hasDefault.
                if (kind == Kind.VALUE || kind == Kind.POLYMORPHIC_ID) {
                    try {
                        defaultValue = field.get(defaults);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
                map.put(field.getName(), new FieldInfo(field, kind, defaultValue));
            }
        }
        this.fields = Collections.unmodifiableMap(map);
        this.polymorphicIdField = idField;
        Class<?> base = null;
        for (Class<?> c : hierarchy) {
            if (c.isAnnotationPresent(PolymorphicConfig.class)) {
                base = c;
            }
        }
        this.polymorphicBase = base;
        PolymorphicConfigInstance instance = schemaClass.getAnnotation(PolymorphicConfigInstance.class);
        this.typeId = instance == null ? null : instance.value();
    }

    /** Schema information of a class. */
    public static SchemaInfo of(Class<?> schemaClass) {
        return CACHE.computeIfAbsent(schemaClass, SchemaInfo::new);
    }

    /** Registers a polymorphic instance schema under its base. */
    public static void registerPolymorphicExtension(Class<?> instanceSchema) {
        SchemaInfo info = of(instanceSchema);
        if (info.polymorphicBase == null || info.typeId == null) {
            throw new IllegalArgumentException(instanceSchema + " is not a polymorphic configuration instance");
        }
        POLYMORPHIC_INSTANCES.computeIfAbsent(info.polymorphicBase, k -> new ConcurrentHashMap<>()).put(info.typeId, instanceSchema);
    }

    /** The instance schema of a polymorphic schema for a type id. */
    public SchemaInfo instance(String typeId) {
        Class<?> cls = POLYMORPHIC_INSTANCES.getOrDefault(polymorphicBase, Map.of()).get(typeId);
        if (cls == null) {
            throw new IllegalArgumentException("Polymorphic configuration type is not known: " + typeId);
        }
        return of(cls);
    }

    /** The instance schema whose interface (view, change or configuration) is the given one. */
    public SchemaInfo instanceForInterface(Class<?> iface) {
        for (Class<?> cls : POLYMORPHIC_INSTANCES.getOrDefault(polymorphicBase, Map.of()).values()) {
            SchemaInfo info = of(cls);
            if (iface.isAssignableFrom(info.ownInterface("View")) || iface.isAssignableFrom(info.ownInterface("Change"))) {
                return info;
            }
        }
        throw new IllegalArgumentException("No polymorphic configuration type for " + iface.getName());
    }

    /** Whether the schema has several types. */
    public boolean isPolymorphic() {
        return polymorphicBase != null;
    }

    /** The interfaces with the suffix ("View", "Change" or "Configuration") of this schema and its parents. */
    public Class<?>[] interfaces(String suffix) {
        List<Class<?>> list = new ArrayList<>();
        for (Class<?> c = schemaClass; c != null && c != Object.class; c = c.getSuperclass()) {
            Class<?> iface = interfaceOf(c, suffix);
            if (iface != null) {
                list.add(iface);
            }
        }
        return list.toArray(new Class<?>[0]);
    }

    /** The interface with the suffix of this schema class itself. */
    public Class<?> ownInterface(String suffix) {
        Class<?> iface = interfaceOf(schemaClass, suffix);
        if (iface == null) {
            throw new IllegalStateException("No " + suffix + " interface for " + schemaClass.getName());
        }
        return iface;
    }

    private static @Nullable Class<?> interfaceOf(Class<?> schema, String suffix) {
        String name = schema.getName();
        if (!name.endsWith("ConfigurationSchema")) {
            return null;
        }
        String prefix = name.substring(0, name.length() - "ConfigurationSchema".length());
        try {
            return Class.forName(prefix + suffix, false, schema.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static Object newInstance(Class<?> cls) {
        try {
            var ctor = cls.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create configuration schema " + cls.getName(), e);
        }
    }
}
