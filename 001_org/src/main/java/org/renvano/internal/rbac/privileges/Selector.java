/*
 * Identifies the object or objects that an action targets, as an immutable triple of object type,
 * optional schema name and optional object name. Every static factory fills in a Builder and calls
 * build(), which checks that the fields required for the chosen type are present before the
 * private constructor runs. equals and hashCode cover all three fields, so two selectors built
 * with the same values are interchangeable, for example as set or map keys. toRawString() turns
 * the selector into a single name string, or null for the cluster.
 */
package org.renvano.internal.rbac.privileges;

import java.util.Objects;

import org.apache.ignite3.lang.util.IgniteNameUtils;
import org.renvano.internal.rbac.privileges.exception.IllegalPrivilegeSelectorException;
import org.jetbrains.annotations.Nullable;

/**
 * The object which defines object(s) that a set of operations can be
 * applied to.
 */
public class Selector {
    /**
     * Never null once built, because validate() rejects a missing type.
     */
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
     * Sets only the schema name, so objectName stays null and the schema check in validate() is
     * the one that applies.
     */
    public static Selector schema(String schemaName) {
        return builder()
                .objectType(ObjectType.SCHEMA)
                .schemaName(schemaName)
                .build();
    }

    public static Selector table(String schemaName, String tableName) {
        return builder()
                .objectType(ObjectType.TABLE)
                .schemaName(schemaName)
                .objectName(tableName)
                .build();
    }

    public static Selector view(String schemaName, String viewName) {
        return builder()
                .objectType(ObjectType.VIEW)
                .schemaName(schemaName)
                .objectName(viewName)
                .build();
    }

    public static Selector sequence(String schemaName, String sequenceName) {
        return builder()
                .objectType(ObjectType.SEQUENCE)
                .schemaName(schemaName)
                .objectName(sequenceName)
                .build();
    }

    /**
     * Sets no schema name; validate() only requires the object name for this type, so a null id
     * throws IllegalPrivilegeSelectorException.
     */
    public static Selector deploymentUnit(String deploymentUnitId) {
        return builder()
                .objectType(ObjectType.DEPLOYMENT_UNIT)
                .objectName(deploymentUnitId)
                .build();
    }

    /**
     * Both names stay null, so every cluster selector is equal to every other and has the same
     * hash code.
     */
    public static Selector cluster() {
        return builder()
                .objectType(ObjectType.CLUSTER)
                .build();
    }

    /**
     * Like deploymentUnit, this carries no schema, and a null username is rejected by validate().
     */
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
     * Get object name in raw string format depending on its type. Table, view and sequence names are combined
     * with the schema name (see {@link IgniteNameUtils#canonicalName(String, String)}).
     */
    @Nullable
    public String toRawString() {
        // Each type reads only the fields its factory sets: SCHEMA gives the schema name, USER and
        // DEPLOYMENT_UNIT give the object name, and CLUSTER has no name at all, so it returns
        // null.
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
                // Table, view and sequence names only make sense together with their schema, so
                // both parts are passed to IgniteNameUtils.canonicalName; selectors with the same
                // object name in different schemas therefore give different strings.
                return IgniteNameUtils.canonicalName(schemaName, objectName);
            default:
                // Reached only for an ObjectType constant not listed in the cases above.
                throw new IllegalStateException("Unexpected value: " + objectType);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Selector selector = (Selector) o;
        // Objects.equals lets null names compare equal, so two USER selectors for the same
        // username match even though both have a null schema.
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

    /**
     * A mutable builder that checks nothing until build(); the setters may be called in any order,
     * and a later call overwrites an earlier one.
     */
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
         * The checks run in a fixed order, so a TABLE with both names null fails on the
         * object-name check first, and its message names the object rather than the schema.
         */
        private void validate() {
            if (objectType == null) {
                throw new IllegalPrivilegeSelectorException("Object type should not be null");
            }
            if ((objectType == ObjectType.TABLE || objectType == ObjectType.VIEW) && objectName == null) {
                throw new IllegalPrivilegeSelectorException(
                        "Object name should not be null for " + objectType.name() + " object type");
            }
            // SCHEMA is in this check but not in the object-name check above, so schema("S")
            // passes with a null object name.
            if ((objectType == ObjectType.TABLE || objectType == ObjectType.VIEW || objectType == ObjectType.SCHEMA)
                    && schemaName == null) {
                throw new IllegalPrivilegeSelectorException(
                        "Schema name should not be null for " + objectType.name() + " object type");
            }

            if ((objectType == ObjectType.DEPLOYMENT_UNIT || objectType == ObjectType.USER) && objectName == null) {
                throw new IllegalPrivilegeSelectorException(
                        "Object name should not be null for " + objectType.name() + " object type");
            }
        }
    }
}
