/*
 * Carries the details of a denied authorization: the user and the grantor with their roles, the
 * action name, and the roles that would allow the action. getErrorCode picks the error according
 * to which role set is empty, and toLogString formats the same data for logs.
 */
package com.torneno.security.authz;

import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;

import java.util.Locale;
import java.util.Set;

public class AuthorizationException extends PrivilegeException {
    private static final long serialVersionUID = 1L;

    private final String username;
    private final Set<String> userRoles;
    private final String grantorUsername;
    private final Set<String> grantorRoles;
    private final String actionName;
    private final Set<String> rolesAllowingAction;

    public AuthorizationException(
        String username,
        Set<String> userRoles,
        String grantorUsername,
        Set<String> grantorRoles,
        String actionName,
        Set<String> rolesAllowingAction
    ) {
        this.username = username;
        this.userRoles = userRoles;
        this.grantorUsername = grantorUsername;
        this.grantorRoles = grantorRoles;
        this.actionName = actionName;
        this.rolesAllowingAction = rolesAllowingAction;
    }

    public String getUsername() {
        return username;
    }

    public Set<String> getUserRoles() {
        return userRoles;
    }

    public String getGrantorUsername() {
        return grantorUsername;
    }

    public Set<String> getGrantorRoles() {
        return grantorRoles;
    }

    public String getActionName() {
        return actionName;
    }

    public Set<String> getRolesAllowingAction() {
        return rolesAllowingAction;
    }

    @Override
    public ErrorCode getErrorCode() {
        // Checked first, so a user with no roles gets this code even when the action also has no
        // allowing roles.
        if (userRoles == null || userRoles.isEmpty()) {
            return ErrorCode.AUTHZ_USER_IS_NOT_IN_ANY_ROLE;
        }

        if (rolesAllowingAction == null || rolesAllowingAction.isEmpty()) {
            return ErrorCode.AUTHZ_ACTION_NOT_ALLOWED_FOR_ANY_ROLE;
        }

        // Both sets are non-empty here, so the user simply holds none of the allowing roles.
        return ErrorCode.AUTHZ_INSUFFICIENT_PRIVILEGES;
    }

    @Override
    protected Object[] getErrorCodeArguments(final Locale locale) {
        // Only the username is supplied as a message argument.
        return new Object[] {username};
    }

    @Override
    public String toString() {
        // Locale.US keeps toString output independent of the default locale.
        return getClass().getName() + ": "
            + getLocalizedMessageWithErrorCode(Locale.US);
    }

    /**
     * The grantor fields are not part of this text, which reports the user, the action, both role
     * sets and the error code.
     */
    public String toLogString() {
        return "The user [" + username + "] does not have sufficient privileges to execute the action ["
            + actionName + "]. The user must be in one of these roles to execute this action: " + rolesAllowingAction
            + ". The user is currently only in these roles: " + userRoles + ". (" + getErrorCode() + ")";
    }
}
