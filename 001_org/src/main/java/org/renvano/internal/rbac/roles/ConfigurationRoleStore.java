/*
 * Reads roles, their users and their privileges from the current authorization configuration value
 * on every call, with no cache. Changes go through changeRoles, which runs a decision function
 * inside one configuration change. It hands back the OperationResult that function chose once the
 * change completes. Privileges are rebuilt from configuration strings by constant name.
 */
package org.renvano.internal.rbac.roles;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.ignite3.configuration.NamedListChange;
import org.apache.ignite3.internal.security.configuration.AuthorizationConfiguration;
import org.apache.ignite3.internal.security.configuration.PrivilegeView;
import org.apache.ignite3.internal.security.configuration.RoleChange;
import org.apache.ignite3.internal.security.configuration.RoleView;
import org.jetbrains.annotations.Nullable;
import org.renvano.internal.rbac.privileges.Action;
import org.renvano.internal.rbac.privileges.ObjectType;
import org.renvano.internal.rbac.privileges.Privilege;
import org.renvano.internal.rbac.privileges.Selector;

/**
 * Role store over the authorization part of the security configuration.
 */
public class ConfigurationRoleStore implements RoleStore {
    private final AuthorizationConfiguration authorization;

    public ConfigurationRoleStore(AuthorizationConfiguration authorization) {
        this.authorization = authorization;
    }

    @Override
    public Collection<Role> getAll() {
        return authorization.value().roles().stream().map(ConfigurationRoleStore::toRole).collect(Collectors.toList());
    }

    @Override
    public @Nullable Role get(String name) {
        RoleView role = authorization.value().roles().get(name);
        return role == null ? null : toRole(role);
    }

    @Override
    public Collection<Privilege> privileges(String roleName) {
        RoleView role = authorization.value().roles().get(roleName);
        // An unknown role yields an empty list, so asking for privileges of unknown roles grants
        // nothing instead of failing.
        return role == null
                ? List.of()
                : role.privileges().stream().map(ConfigurationRoleStore::toPrivilege).collect(Collectors.toList());
    }

    @Override
    public Collection<String> rolesOf(String username) {
        // Scans every role and keeps those whose users array holds the name, so the cost grows
        // with the number of roles. A name in no role gives an empty list.
        return authorization.value().roles().stream()
                .filter(role -> List.of(role.users()).contains(username))
                .map(RoleView::name)
                .collect(Collectors.toList());
    }

    @Override
    public CompletableFuture<OperationResult> putIfNotExists(Role role) {
        return changeRoles(roles -> {
            // The existence check and the create run in the same change, so the result reflects
            // the roles as that change sees them.
            if (roles.get(role.name()) != null) {
                return OperationResult.ROLE_EXISTS;
            }
            // Nothing beyond the name is set on the new role.
            roles.create(role.name(), change -> {});
            return OperationResult.SUCCESS;
        });
    }

    @Override
    public CompletableFuture<OperationResult> removeIfExists(String name) {
        return changeRoles(roles -> {
            RoleView role = roles.get(name);
            if (role == null) {
                return OperationResult.ROLE_NOT_FOUND;
            }
            // A role still held by users stays in place and is reported as ROLE_ASSIGNED.
            // revokeFromAll clears its users first.
            if (role.users().length > 0) {
                return OperationResult.ROLE_ASSIGNED;
            }
            roles.delete(name);
            return OperationResult.SUCCESS;
        });
    }

    @Override
    public CompletableFuture<OperationResult> revokeFromAll(String name) {
        return changeRoles(roles -> {
            if (roles.get(name) == null) {
                return OperationResult.ROLE_NOT_FOUND;
            }
            // Replaces the users array with an empty one; privileges granted to the role are kept.
            roles.update(name, change -> change.changeUsers(new String[0]));
            return OperationResult.SUCCESS;
        });
    }

    /** Applies a change of the roles that decides its own result, in one configuration change. */
    private CompletableFuture<OperationResult> changeRoles(
            Function<NamedListChange<RoleView, RoleChange>, OperationResult> change) {
        // The decision runs inside the configuration closure, so its result is parked here and
        // read after the change future completes.
        AtomicReference<OperationResult> result = new AtomicReference<>();
        return authorization.change(c -> c.changeRoles(roles -> result.set(change.apply(roles))))
                .thenApply(v -> result.get());
    }

    private static Role toRole(RoleView role) {
        return Role.builder().name(role.name()).build();
    }

    private static Privilege toPrivilege(PrivilegeView privilege) {
        // ObjectType.valueOf throws IllegalArgumentException for a name matching no constant. An
        // empty schema or object name reaches the selector as null.
        return Privilege.builder()
                .action(Action.valueOf(privilege.action()))
                .selector(Selector.builder()
                        .objectType(ObjectType.valueOf(privilege.objectType()))
                        .schemaName(privilege.schemaName().isEmpty() ? null : privilege.schemaName())
                        .objectName(privilege.objectName().isEmpty() ? null : privilege.objectName())
                        .build())
                .build();
    }
}
