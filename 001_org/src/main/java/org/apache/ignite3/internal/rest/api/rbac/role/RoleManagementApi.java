package org.apache.ignite3.internal.rest.api.rbac.role;

import io.micronaut.http.annotation.Body;
import io.micronaut.http.annotation.Delete;
import io.micronaut.http.annotation.Get;
import io.micronaut.http.annotation.PathVariable;
import io.micronaut.http.annotation.Post;
import io.micronaut.http.annotation.QueryValue;

import java.util.concurrent.CompletableFuture;

/** API of role management: routes below the controller's path. */
public interface RoleManagementApi {
    /** All roles. */
    @Get
    CompletableFuture<Iterable<RoleDto>> roles();

    /** The role of that name; 404 Not Found if there is none. */
    @Get("/{roleName}")
    CompletableFuture<RoleDto> role(@PathVariable("roleName") String roleName);

    /** Creates a role. */
    @Post
    CompletableFuture<Void> create(@Body RoleDto role);

    /** Drops a role; with {@code revoke}, revokes it from its users first. */
    @Delete("/{roleName}")
    CompletableFuture<Void> delete(@PathVariable("roleName") String roleName,
            @QueryValue(value = "revoke", defaultValue = "false") boolean revoke);
}
