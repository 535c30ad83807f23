/*
 * Answers a check in two steps. A self action aimed at the user's own USER object passes at once.
 * Otherwise the user's granted privileges are scanned for the same action, with an equal selector,
 * or with any selector when the action is singleton. A needed privilege without a selector is met
 * only by a singleton action.
 */
package org.renvano.internal.rbac.privileges;

import org.renvano.internal.rbac.authorization.UserContext;

/**
 * Checks a needed privilege against the privileges granted to the user's roles. An action that allows self action
 * needs no grant when the user acts on itself.
 */
public class PrivilegeCheckerImpl implements PrivilegeChecker {
    private final PrivilegeManagement privilegeManagement;

    public PrivilegeCheckerImpl(PrivilegeManagement privilegeManagement) {
        this.privilegeManagement = privilegeManagement;
    }

    @Override
    public boolean hasPrivilege(UserContext user, Privilege privilege) {
        Action action = privilege.action();
        Selector selector = privilege.selector();
        // For example, user u1 needing a self-action privilege on USER u1 passes without any
        // grant.
        if (action.allowSelfAction() && selector != null && selector.objectType() == ObjectType.USER
                && user.username().equals(selector.objectName())) {
            return true;
        }
        // A cluster-wide action granted covers it on every object; other actions are granted per object.
        return privilegeManagement.privilegesOf(user).stream().anyMatch(granted -> granted.action() == action
                && (action.singleton() || selector != null && selector.equals(granted.selector())));
    }
}
