/*
 * Identifies what a privilege applies to: an object type plus an optional schema name and object
 * name. The static factories fill in the fields each type uses, and every factory goes through the
 * builder, whose validation rejects missing required parts. Equality and hashing cover all three
 * fields. toRawString renders the target as a single name string, or as null for the whole
 * cluster.
 */
package org.renvano.internal.rbac.privileges;

import java.util.List;
import java.util.Objects;

import org.apache.ignite3.internal.sql.SqlCommon;
import org.apache.ignite3.lang.util.IgniteNameUtils;
import org.renvano.internal.rbac.privileges.exception.IllegalPrivilegeSelectorException;
import org.jetbrains.annotations.Nullable;

/** Selector. */
public class Selector {
    private final ObjectType objectType;

    @Nullable
    private final String schemaName;

    @Nullable
    private final String objectName;

    private Selector(ObjectType objectType, @Nullable String schemaName, @Nullable String objectName) {
        this.objectType = objectType;
        this.schemaName = schemaName;
        this.objectName = objectName;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Schema selectors carry no object name.
     */
    public static Selector schema(String schema) {
        return builder()
                .objectType(ObjectType.SCHEMA)
                .schemaName(schema)
                .build();
    }

    public static Selector table(String schema, String table) {
        return builder()
                .objectType(ObjectType.TABLE)
                .schemaName(schema)
                .objectName(table)
                .build();
    }

    public static Selector view(String schema, String view) {
        return builder()
                .objectType(ObjectType.VIEW)
                .schemaName(schema)
                .objectName(view)
                .build();
    }

    public static Selector sequence(String schema, String sequence) {
        return builder()
                .objectType(ObjectType.SEQUENCE)
                .schemaName(schema)
                .objectName(sequence)
                .build();
    }

    /**
     * A one-part name falls back to the default schema: "seq" becomes (default schema, seq), and
     * "s.seq" becomes (s, seq). Only the first two parts are used.
     */
    public static Selector sequence(String qualifiedName) {
        List<String> names = IgniteNameUtils.parse(qualifiedName);
        String schema = names.size() > 1 ? names.get(0) : SqlCommon.DEFAULT_SCHEMA_NAME;
        String name = names.size() > 1 ? names.get(1) : names.get(0);
        return sequence(schema, name);
    }

    /**
     * Deployment units carry no schema name.
     */
    public static Selector deploymentUnit(String id) {
        return builder()
                .objectType(ObjectType.DEPLOYMENT_UNIT)
                .objectName(id)
                .build();
    }

    /**
     * Carries neither name, and toRawString returns null for it.
     */
    public static Selector cluster() {
        return builder().objectType(ObjectType.CLUSTER).build();
    }

    public static Selector user(String username) {
        return builder()
                .objectType(ObjectType.USER)
                .objectName(username)
                .build();
    }

    public ObjectType objectType() {
        return objectType;
    }

    @Nullable
    public String schemaName() {
        return schemaName;
    }

    @Nullable
    public String objectName() {
        return objectName;
    }

    /**
     * Picks the field or fields each type uses. Table, view and sequence names are joined into a
     * canonical schema-qualified name. Any other type throws.
     */
    @Nullable
    public String toRawString() {
        switch (objectType) {
            case CLUSTER:
                return null;
            case SCHEMA:
                return schemaName;
            case DEPLOYMENT_UNIT:
            case USER:
                return objectName;
            case TABLE:
            case VIEW:
            case SEQUENCE:
                return IgniteNameUtils.canonicalName(schemaName, objectName);
            default:
                throw new IllegalStateException("Unexpected value: " + objectType);
        }
    }

    /**
     * Requires the exact same class, so an instance of a subclass never equals a plain Selector.
     * This stays consistent with hashCode over the same three fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Selector selector = (Selector) o;
        return objectType == selector.objectType && Objects.equals(schemaName, selector.schemaName)
                && Objects.equals(objectName, selector.objectName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(objectType, schemaName, objectName);
    }

    @Override
    public String toString() {
        return "Selector{"
                + "objectType=" + objectType
                + ", schemaName='" + schemaName + '\''
                + ", objectName='" + objectName + '\''
                + '}';
    }

    /** Selector builder. */
    public static class Builder {
        private ObjectType objectType;

        @Nullable
        private String schemaName;

        @Nullable
        private String objectName;

        public Builder objectType(ObjectType targetObjectType) {
            this.objectType = targetObjectType;
            return this;
        }

        public Builder schemaName(String schemaName) {
            this.schemaName = schemaName;
            return this;
        }

        public Builder objectName(@Nullable String objectName) {
            this.objectName = objectName;
            return this;
        }

        public Selector build() {
            validate();
            return new Selector(objectType, schemaName, objectName);
        }

        /**
         * Checks run in order, so a TABLE selector missing both names reports the object name
         * first. SEQUENCE and CLUSTER selectors have no name checks here.
         */
        private void validate() {
            if (objectType == null) {
                throw new IllegalPrivilegeSelectorException("Object type should not be null");
            }
            if ((objectType == ObjectType.TABLE || objectType == ObjectType.VIEW) && objectName == null) {
                throw new IllegalPrivilegeSelectorException("Object name should not be null for " + objectType.name() + " object type");
            }
            if ((objectType == ObjectType.TABLE || objectType == ObjectType.VIEW || objectType == ObjectType.SCHEMA) && schemaName == null) {
                throw new IllegalPrivilegeSelectorException("Schema name should not be null for " + objectType.name() + " object type");
            }
            if ((objectType == ObjectType.DEPLOYMENT_UNIT || objectType == ObjectType.USER) && objectName == null) {
                throw new IllegalPrivilegeSelectorException("Object name should not be null for " + objectType.name() + " object type");
            }
        }
    }
}
