package com.torneno.security.authz;

import com.torneno.security.auth.SecurityContext;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.aopalliance.intercept.MethodInvocation;

public interface AuthorizationProvider {
    String SYS_ADMIN_ROLE = "sys-admin";

    void authorize(
        Method method,
        MethodInvocation methodInvocation,
        SecurityContext secCtx,
        String actionTarget,
        String actionName
    );

    /**
     * Users always allowed to perform all actions:
     * - Super users: 'Administrator'
     */
    default boolean isUserAlwaysAllowed(SecurityContext secCtx) {
        // Either the user's name or the grantor's name matching case-sensitively bypasses all role
        // checks.
        String superUser = "Administrator";
        return superUser.equals(secCtx.getName()) || superUser.equals(secCtx.getGrantorName());
    }

    /**
     * Returns the roles of the user that allow this action.
     *
     * @param secCtx security context of current user
     * @param actionName the name of the action being invoked
     * @param userRoles roles assigned to the current user
     * @param rolesAllowingAction roles which allow the action
     * @return the roles of the user that allow this action
     * @throws AuthorizationException if the user does not have any roles or not a member of any roles that allows the action
     */
    default Set<String> getAuthorizedUserRolesOrThrow(
        SecurityContext secCtx,
        String actionName,
        Set<String> userRoles,
        Set<String> rolesAllowingAction
    ) throws AuthorizationException {
        // Sets.intersection returns a live view of both sets, so later changes to either set show
        // in the returned value.
        Set<String> intersection = Sets.intersection(userRoles, rolesAllowingAction);
        // Example: user roles {designer, app-user} and action roles {designer} return {designer}.
        if (!userRoles.isEmpty() && !rolesAllowingAction.isEmpty() && !intersection.isEmpty()) {
            return intersection;
        }

        // Sys admins are allowed if the action allows the sys admin role
        if (secCtx.isSysAdmin() && !"Administrator".equals(secCtx.getName())
            && rolesAllowingAction.contains(SYS_ADMIN_ROLE)
        ) {
            Set<String> sysAdminRole = new HashSet<>();
            sysAdminRole.add(SYS_ADMIN_ROLE);
            // The condition guarantees membership, so this is always {sys-admin}.
            return Sets.intersection(sysAdminRole, rolesAllowingAction);
        }
        Set<String> grantorRoles = secCtx.getGrantorRoles();
        String username = secCtx.getName();
        String grantorUsername = secCtx.getGrantorName();
        // Reached when neither branch matched, including when either role set is empty.
        throw new AuthorizationException(
            username,
            userRoles,
            grantorUsername,
            grantorRoles,
            actionName,
            rolesAllowingAction);
    }
}
