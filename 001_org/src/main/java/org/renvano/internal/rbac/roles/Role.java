/*
 * A named role, immutable once built; Builder rejects a null or blank name, so "  " fails with
 * IllegalArgumentException.
 */
package org.renvano.internal.rbac.roles;

/**
 * A role: a name that privileges are granted to and that users are assigned.
 */
public class Role {
    private final String name;

    private Role(String name) {
        this.name = name;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String name() {
        return name;
    }

    /**
     * Role builder.
     */
    public static class Builder {
        private String name;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Role build() {
            if (name == null || name.isBlank()) {
                throw new IllegalArgumentException("Role name should not be empty");
            }
            return new Role(name);
        }
    }
}
