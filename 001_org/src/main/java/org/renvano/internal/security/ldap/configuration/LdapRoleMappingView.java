package org.renvano.internal.security.ldap.configuration;

/**
 * Read-only view of the roles of an LDAP group.
 */
public interface LdapRoleMappingView {
    /** Names of the roles. */
    String[] roles();
}
