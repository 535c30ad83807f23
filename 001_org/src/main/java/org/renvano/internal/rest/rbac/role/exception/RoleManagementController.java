/*
 * Serves the role REST endpoints under /management/v1/rbac/roles by forwarding each call to
 * RoleManagement and converting between Role and RoleDto. Every endpoint passes its asynchronous
 * work as a supplier to secured(), which comes from SecurityContextAware, and the controller gives
 * that interface its SecurityService through securityService(). Conversion carries only the role
 * name in either direction.
 */
package org.renvano.internal.rest.rbac.role.exception;

import io.micronaut.http.annotation.Controller;
import io.micronaut.security.utils.SecurityService;

import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.ignite3.internal.rest.ResourceHolder;
import org.apache.ignite3.internal.rest.api.rbac.role.RoleDto;
import org.apache.ignite3.internal.rest.api.rbac.role.RoleManagementApi;
import org.renvano.internal.rbac.roles.Role;
import org.renvano.internal.rbac.roles.RoleManagement;
import org.renvano.internal.rest.SecurityContextAware;

/**
 * {@link org.apache.ignite3.internal.rest.api.rbac.role.RoleManagementApi RoleManagementApi} default implementation.
 */
@Controller("/management/v1/rbac/roles")
public class RoleManagementController implements RoleManagementApi, ResourceHolder, SecurityContextAware {
    /** Role management. */
    private RoleManagement roleManagement;
    /** The security service. */
    private final SecurityService securityService;

    /**
     * Constructor.
     *
     * @param roleManagement role management
     * @param securityService security service
     */
    public RoleManagementController(RoleManagement roleManagement, SecurityService securityService) {
        // Not final, unlike securityService, so that cleanResources() can clear it.
        this.roleManagement = roleManagement;
        this.securityService = securityService;
    }

    /**
     * A missing role maps to null instead of failing, so role() completes with null when
     * findByNameAsync yields no role.
     */
    private static RoleDto toDto(Role role) {
        if (role == null) {
            return null;
        }
        return new RoleDto(role.name());
    }

    /**
     * Nulls produced by the single-role overload are filtered out. For example, roles [admin,
     * null] become a list holding one RoleDto named admin, and an empty collection gives an empty
     * list.
     */
    private static Iterable<RoleDto> toDto(Collection<Role> roles) {
        return roles.stream().map(RoleManagementController::toDto).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Only the DTO's name is set on the builder.
     */
    private static Role toRole(RoleDto role) {
        return Role.builder().name(role.roleName()).build();
    }


    /** {@inheritDoc} */
    @Override
    public CompletableFuture<Iterable<RoleDto>> roles() {
        return secured(() -> roleManagement.findAllAsync().thenApply(RoleManagementController::toDto));
    }

    /** {@inheritDoc} */
    @Override
    public CompletableFuture<RoleDto> role(String roleName) {
        return secured(() -> roleManagement.findByNameAsync(roleName).thenApply(RoleManagementController::toDto));
    }

    /** {@inheritDoc} */
    @Override
    public CompletableFuture<Void> create(RoleDto role) {
        return secured(() -> roleManagement.createAsync(toRole(role)));
    }

    /** {@inheritDoc} */
    @Override
    public CompletableFuture<Void> delete(String roleName, boolean revoke) {
        // The revoke flag is passed to dropAsync unchanged.
        return secured(() -> roleManagement.dropAsync(roleName, revoke));
    }

    /** {@inheritDoc} */
    @Override
    public void cleanResources() {
        // ResourceHolder cleanup releases role management, while the final securityService field
        // is kept.
        roleManagement = null;
    }

    @Override
    public SecurityService securityService() {
        return securityService;
    }
}
