/*
 * Constants are parsed by name from role configuration, so renaming one breaks stored grants.
 */
package org.renvano.internal.rbac.privileges;

/**
 * Kinds of objects that privileges are granted on.
 */
public enum ObjectType {
    CLUSTER,
    DEPLOYMENT_UNIT,
    SCHEMA,
    TABLE,
    VIEW,
    SEQUENCE,
    USER
}
