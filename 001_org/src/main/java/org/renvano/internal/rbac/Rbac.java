/*
 * Builds and holds the role-based access control components, wiring them to stores backed by the
 * security configuration. The constructor creates role and user stores, then the privilege, user,
 * role-assignment and role management objects. Each of these shares one authorizer instance, which
 * receives its privilege checker only after the others are built. The getters return these same
 * instances. On start, a listener on the security configuration switches the authorizer on or off
 * to follow the enabled flag; stopping does nothing.
 */
package org.renvano.internal.rbac;

import java.util.concurrent.CompletableFuture;

import org.apache.ignite3.internal.eventlog.api.EventLog;
import org.apache.ignite3.internal.manager.ComponentContext;
import org.apache.ignite3.internal.manager.IgniteComponent;
import org.apache.ignite3.internal.security.configuration.SecurityConfiguration;
import org.apache.ignite3.internal.security.configuration.SecurityView;
import org.apache.ignite3.internal.util.CompletableFutures;
import org.renvano.internal.rbac.assignments.RoleAssignmentImpl;
import org.renvano.internal.rbac.assignments.RoleAssignmentManagement;
import org.renvano.internal.rbac.assignments.RoleAssignmentManagementImpl;
import org.renvano.internal.rbac.authorization.Authorizer;
import org.renvano.internal.rbac.authorization.AuthorizerImpl;
import org.renvano.internal.rbac.privileges.PrivilegeChecker;
import org.renvano.internal.rbac.privileges.PrivilegeCheckerImpl;
import org.renvano.internal.rbac.privileges.PrivilegeGrantsImpl;
import org.renvano.internal.rbac.privileges.PrivilegeManagement;
import org.renvano.internal.rbac.privileges.PrivilegeManagementImpl;
import org.renvano.internal.rbac.roles.ConfigurationRoleStore;
import org.renvano.internal.rbac.roles.RoleManagement;
import org.renvano.internal.rbac.roles.RoleManagementImpl;
import org.renvano.internal.rbac.roles.RoleStore;
import org.renvano.internal.rbac.users.ConfigurationUserStore;
import org.renvano.internal.rbac.users.UserManagement;
import org.renvano.internal.rbac.users.UserManagementImpl;
import org.renvano.internal.rbac.users.UserStore;

/**
 * A container component that provides access to RBAC-related functionality components.
 */
public class Rbac implements IgniteComponent {
    /**
     * All fields are set once in the constructor and returned as-is by the getters.
     */
    private final UserManagement userManagement;
    private final RoleManagementImpl roleManagement;
    private final RoleAssignmentManagement roleAssignmentManagement;
    private final PrivilegeManagementImpl privilegeManagement;
    private final PrivilegeChecker privilegeChecker;
    /**
     * Kept so startAsync can register its change listener.
     */
    private final SecurityConfiguration securityConfiguration;
    private final Authorizer authorizer;

    /**
     * Constructs an RBAC component.
     */
    public Rbac(SecurityConfiguration securityConfiguration, EventLog eventLog) {
        this.securityConfiguration = securityConfiguration;
        // A single authorizer is handed to every management component built below, so enabling or
        // disabling it affects all of them.
        AuthorizerImpl authorizerImpl = new AuthorizerImpl(eventLog);

        // Roles are read from the authorization subtree and users from the authentication subtree;
        // the same store instances are passed to each component below.
        RoleStore roleStore = new ConfigurationRoleStore(securityConfiguration.authorization());
        UserStore userStore = new ConfigurationUserStore(securityConfiguration.authentication());

        this.privilegeManagement = new PrivilegeManagementImpl(
                new PrivilegeGrantsImpl(roleStore),
                roleStore,
                authorizerImpl
        );

        // The checker wraps privilege management, which was already given the authorizer, so the
        // authorizer cannot take the checker in its constructor; the init call below closes that
        // loop.
        this.privilegeChecker = new PrivilegeCheckerImpl(privilegeManagement);

        this.userManagement = new UserManagementImpl(userStore, authorizerImpl);

        this.roleAssignmentManagement = new RoleAssignmentManagementImpl(
                new RoleAssignmentImpl(userStore, roleStore),
                userStore,
                roleStore,
                authorizerImpl
        );

        // Built after role-assignment management because it takes that object as a dependency.
        this.roleManagement = new RoleManagementImpl(roleStore, roleAssignmentManagement, authorizerImpl);
        // Must run after the checker exists; before this call the authorizer has no privilege
        // checker.
        authorizerImpl.init(privilegeChecker);

        this.authorizer = authorizerImpl;
    }

    /**
     * Creates an instance without logging authorization events.
     */
    public Rbac(SecurityConfiguration securityConfiguration) {
        // Supplies an event log that discards every event.
        this(securityConfiguration, ignore -> {});
    }

    /**
     * Returns user management component.
     */
    public UserManagement userManagement() {
        return userManagement;
    }

    /**
     * Returns role management component.
     */
    public RoleManagement roleManagement() {
        return roleManagement;
    }

    /**
     * Returns role assignment management component.
     */
    public RoleAssignmentManagement roleAssignmentManagement() {
        return roleAssignmentManagement;
    }

    /**
     * Returns privilege management component.
     */
    public PrivilegeManagement privilegeManagement() {
        return privilegeManagement;
    }

    /**
     * Returns privilege checker component.
     */
    public PrivilegeChecker privilegeChecker() {
        return privilegeChecker;
    }

    /**
     * Returns authorizer component.
     */
    public Authorizer authorizer() {
        return authorizer;
    }

    @Override
    public CompletableFuture<Void> startAsync(ComponentContext componentContext) {
        // Each change with a non-null new value sets the authorizer's enabled state from the
        // enabled flag; a null new value leaves the state unchanged.
        securityConfiguration.listen(ctx -> {
            SecurityView newValue = ctx.newValue();
            if (newValue != null) {
                authorizer.enable(newValue.enabled());
            }
            return CompletableFutures.nullCompletedFuture();
        });
        // Registration is synchronous, so nothing is awaited and an already-completed future is
        // returned.
        return CompletableFutures.nullCompletedFuture();
    }

    @Override
    public CompletableFuture<Void> stopAsync(ComponentContext componentContext) {
        // Nothing to release on stop.
        return CompletableFutures.nullCompletedFuture();
    }
}
