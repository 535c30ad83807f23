/*
 * Lists the cluster actions that privileges can grant. Each action names the kind of object it
 * applies to and whether it may be performed on oneself. Actions typed CLUSTER report themselves
 * as singletons, which means they take no specific object. Most actions use the single-argument
 * constructor and so disallow self-action. Only six constants opt in: GET_JOB_STATE, KILL_JOB,
 * CHANGE_JOB_PRIORITY, EDIT_USER, READ_USER and REVOKE_TOKEN.
 */
package org.renvano.internal.rbac.privileges;

/** Defines all cluster actions. */
public enum Action {
    READ_CLUSTER_CONFIG(ObjectType.CLUSTER),

    WRITE_CLUSTER_CONFIG(ObjectType.CLUSTER),

    READ_NODE_CONFIG(ObjectType.CLUSTER),

    WRITE_NODE_CONFIG(ObjectType.CLUSTER),

    DEPLOY_UNIT(ObjectType.CLUSTER),

    UNDEPLOY_UNIT(ObjectType.CLUSTER),

    READ_UNIT(ObjectType.CLUSTER),

    /**
     * The only action that applies to deployment units. Deploying and reading units are
     * cluster-level actions instead.
     */
    EXEC_JOB(ObjectType.DEPLOYMENT_UNIT),

    GET_JOB_STATE(ObjectType.CLUSTER, true),

    KILL_JOB(ObjectType.CLUSTER, true),

    CHANGE_JOB_PRIORITY(ObjectType.CLUSTER, true),

    KILL_TRANSACTION(ObjectType.CLUSTER),

    GET_TRANSACTION_STATE(ObjectType.CLUSTER),

    KILL_QUERY(ObjectType.CLUSTER),

    GET_SQL_QUERY_STATE(ObjectType.CLUSTER),

    ENABLE_METRICS(ObjectType.CLUSTER),

    DISABLE_METRICS(ObjectType.CLUSTER),

    LIST_METRICS(ObjectType.CLUSTER),

    READ_METRICS(ObjectType.CLUSTER),

    /**
     * User-management actions are typed CLUSTER, not USER, so singleton() is true for them.
     */
    EDIT_USER(ObjectType.CLUSTER, true),

    READ_USER(ObjectType.CLUSTER, true),

    CREATE_USER(ObjectType.CLUSTER),

    DROP_USER(ObjectType.CLUSTER),

    CREATE_ROLE(ObjectType.CLUSTER),

    READ_ROLE(ObjectType.CLUSTER),

    DROP_ROLE(ObjectType.CLUSTER),

    GRANT_ROLE(ObjectType.CLUSTER),

    REVOKE_ROLE(ObjectType.CLUSTER),

    GRANT_PRIVILEGE(ObjectType.CLUSTER),

    REVOKE_PRIVILEGE(ObjectType.CLUSTER),

    CREATE_DISTRIBUTION_ZONE(ObjectType.CLUSTER),

    ALTER_DISTRIBUTION_ZONE(ObjectType.CLUSTER),

    DROP_DISTRIBUTION_ZONE(ObjectType.CLUSTER),

    RESET_DISTRIBUTION_STATE(ObjectType.CLUSTER),

    RESTART_PARTITIONS(ObjectType.CLUSTER),

    RESET_PARTITIONS(ObjectType.CLUSTER),

    CREATE_SCHEMA(ObjectType.SCHEMA),

    DROP_SCHEMA(ObjectType.SCHEMA),

    READ_SCHEMA(ObjectType.SCHEMA),

    CREATE_TABLE(ObjectType.TABLE),

    SELECT_FROM_TABLE(ObjectType.TABLE),

    ALTER_TABLE(ObjectType.TABLE),

    DROP_TABLE(ObjectType.TABLE),

    INSERT_INTO_TABLE(ObjectType.TABLE),

    UPDATE_TABLE(ObjectType.TABLE),

    DELETE_FROM_TABLE(ObjectType.TABLE),

    CREATE_VIEW(ObjectType.VIEW),

    SELECT_FROM_VIEW(ObjectType.VIEW),

    ALTER_VIEW(ObjectType.VIEW),

    DROP_VIEW(ObjectType.VIEW),

    /**
     * Index actions apply to the table object type.
     */
    CREATE_INDEX(ObjectType.TABLE),

    DROP_INDEX(ObjectType.TABLE),

    USE_INDEX(ObjectType.TABLE),

    CREATE_SNAPSHOT(ObjectType.CLUSTER),

    RESTORE_SNAPSHOT(ObjectType.CLUSTER),

    DELETE_SNAPSHOT(ObjectType.CLUSTER),

    CHECK_SNAPSHOT(ObjectType.CLUSTER),

    RESTORE_PITR(ObjectType.CLUSTER),

    CHECK_PITR(ObjectType.CLUSTER),

    CREATE_SEQUENCE(ObjectType.SEQUENCE),

    ALTER_SEQUENCE(ObjectType.SEQUENCE),

    USE_SEQUENCE(ObjectType.SEQUENCE),

    DROP_SEQUENCE(ObjectType.SEQUENCE),

    REVOKE_TOKEN(ObjectType.CLUSTER, true);

    /**
     * The kind of object this action targets, fixed per constant.
     */
    private final ObjectType applicableObjectType;
    /**
     * True only for the six constants passed true in their constructor.
     */
    private final boolean allowSelfAction;

    /**
     * Used by most constants, so self-action defaults to false.
     */
    Action(ObjectType applicableObjectType) {
        this.applicableObjectType = applicableObjectType;
        this.allowSelfAction = false;
    }

    Action(ObjectType applicableObjectType, boolean allowSelfAction) {
        this.applicableObjectType = applicableObjectType;
        this.allowSelfAction = allowSelfAction;
    }

    public ObjectType applicableObjectType() {
        return applicableObjectType;
    }

    /**
     * True exactly for CLUSTER-typed actions. For example, READ_METRICS returns true, and
     * CREATE_TABLE returns false.
     */
    public boolean singleton() {
        return applicableObjectType == ObjectType.CLUSTER;
    }

    public boolean allowSelfAction() {
        return allowSelfAction;
    }
}
