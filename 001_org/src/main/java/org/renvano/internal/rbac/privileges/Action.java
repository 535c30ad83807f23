/*
 * Defines every action that authorization can check, and ties each one to the ObjectType it
 * applies to and to a flag saying whether the action may target the caller's own object. Constants
 * that pass only a type use the one-argument constructor, which sets the flag to false. The three
 * accessors only read these two fixed fields, and singleton() is derived from the type alone.
 */
package org.renvano.internal.rbac.privileges;

/**
 * Available actions on a {@link Selector} with authorization.
 */
public enum Action {
    // cluster configuration
    READ_CLUSTER_CONFIG(ObjectType.CLUSTER),
    WRITE_CLUSTER_CONFIG(ObjectType.CLUSTER),
    READ_NODE_CONFIG(ObjectType.CLUSTER),
    WRITE_NODE_CONFIG(ObjectType.CLUSTER),

    // compute's deployments
    DEPLOY_UNIT(ObjectType.CLUSTER),
    UNDEPLOY_UNIT(ObjectType.CLUSTER),
    READ_UNIT(ObjectType.CLUSTER),
    EXEC_JOB(ObjectType.DEPLOYMENT_UNIT),
    GET_JOB_STATES(ObjectType.CLUSTER),
    /**
     * Passing true as the second argument sets allowSelfAction; this constant and the five others
     * given true are the only ones for which allowSelfAction() returns true.
     */
    GET_JOB_STATE(ObjectType.CLUSTER, true),
    KILL_JOB(ObjectType.CLUSTER, true),
    CHANGE_JOB_PRIORITY(ObjectType.CLUSTER, true),

    // cluster metrics
    ENABLE_METRICS(ObjectType.CLUSTER),
    DISABLE_METRICS(ObjectType.CLUSTER),
    LIST_METRICS(ObjectType.CLUSTER),
    READ_METRICS(ObjectType.CLUSTER),

    // user management
    EDIT_USER(ObjectType.CLUSTER, true),
    READ_USER(ObjectType.CLUSTER, true),
    CREATE_USER(ObjectType.CLUSTER),
    DROP_USER(ObjectType.CLUSTER),

    // role management
    CREATE_ROLE(ObjectType.CLUSTER),
    READ_ROLE(ObjectType.CLUSTER),
    DROP_ROLE(ObjectType.CLUSTER),
    
    // granting privileges/roles
    GRANT_ROLE(ObjectType.CLUSTER),
    REVOKE_ROLE(ObjectType.CLUSTER),
    GRANT_PRIVILEGE(ObjectType.CLUSTER),
    REVOKE_PRIVILEGE(ObjectType.CLUSTER),

    // Distribution zone's management
    CREATE_DISTRIBUTION_ZONE(ObjectType.CLUSTER),
    ALTER_DISTRIBUTION_ZONE(ObjectType.CLUSTER),
    DROP_DISTRIBUTION_ZONE(ObjectType.CLUSTER),
    
    // Schema-level actions
    READ_SCHEMA(ObjectType.SCHEMA),

    // Table management
    CREATE_TABLE(ObjectType.TABLE),
    SELECT_FROM_TABLE(ObjectType.TABLE),
    ALTER_TABLE(ObjectType.TABLE),
    DROP_TABLE(ObjectType.TABLE),
    INSERT_INTO_TABLE(ObjectType.TABLE),
    UPDATE_TABLE(ObjectType.TABLE),
    DELETE_FROM_TABLE(ObjectType.TABLE),

    // View management
    CREATE_VIEW(ObjectType.VIEW),
    SELECT_FROM_VIEW(ObjectType.VIEW),
    ALTER_VIEW(ObjectType.VIEW),
    DROP_VIEW(ObjectType.VIEW),

    // Index management
    CREATE_INDEX(ObjectType.TABLE),
    DROP_INDEX(ObjectType.TABLE),
    USE_INDEX(ObjectType.TABLE),

    // Snapshot management
    CREATE_SNAPSHOT(ObjectType.CLUSTER),
    RESTORE_SNAPSHOT(ObjectType.CLUSTER),
    DELETE_SNAPSHOT(ObjectType.CLUSTER),
    CHECK_SNAPSHOT(ObjectType.CLUSTER),

    // Sequence management
    CREATE_SEQUENCE(ObjectType.SEQUENCE),
    ALTER_SEQUENCE(ObjectType.SEQUENCE),
    USE_SEQUENCE(ObjectType.SEQUENCE),
    DROP_SEQUENCE(ObjectType.SEQUENCE),

    // Token management
    REVOKE_TOKEN(ObjectType.CLUSTER, true);

    /**
     * Fixed per constant and returned unchanged by applicableObjectType(); CREATE_TABLE and
     * CREATE_INDEX both carry TABLE here, while EXEC_JOB carries DEPLOYMENT_UNIT.
     */
    private final ObjectType applicableObjectType;

    /**
     * True only for GET_JOB_STATE, KILL_JOB, CHANGE_JOB_PRIORITY, EDIT_USER, READ_USER and
     * REVOKE_TOKEN.
     */
    private final boolean allowSelfAction;

    Action(ObjectType applicableObjectType) {
        this.applicableObjectType = applicableObjectType;
        this.allowSelfAction = false;
    }

    Action(ObjectType applicableObjectType, boolean isSelfAction) {
        this.applicableObjectType = applicableObjectType;
        this.allowSelfAction = isSelfAction;
    }

    public ObjectType applicableObjectType() {
        return applicableObjectType;
    }

    /**
     * Computed from the type rather than stored, so for example READ_CLUSTER_CONFIG and
     * REVOKE_TOKEN give true, while SELECT_FROM_TABLE (TABLE) and EXEC_JOB (DEPLOYMENT_UNIT) give
     * false.
     */
    public boolean singleton() {
        return applicableObjectType == ObjectType.CLUSTER;
    }

    public boolean allowSelfAction() {
        return allowSelfAction;
    }
}
