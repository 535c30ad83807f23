/*
 * Carries one role name between the REST layer and JSON; Jackson builds it through the annotated
 * constructor and writes it back through the getter, both under the property roleName.
 */
package org.apache.ignite3.internal.rest.api.rbac.role;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

/** DTO of a role. */
@Schema(description = "Role.")
public class RoleDto {
    @Schema(description = "Name of the role.")
    private final String roleName;

    /** Constructor. */
    @JsonCreator
    public RoleDto(@JsonProperty("roleName") String roleName) {
        this.roleName = roleName;
    }

    @JsonGetter("roleName")
    public String roleName() {
        return roleName;
    }
}
