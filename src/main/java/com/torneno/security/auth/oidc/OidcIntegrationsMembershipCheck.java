/*
 * Tells whether a user belongs to the system group for OIDC HTTP connected-system users, and
 * answers false instead of throwing when the group or the user is invalid.
 */
package com.torneno.security.auth.oidc;

import com.torneno.security.auth.GroupServiceHelper;
import com.torneno.security.authz.SystemRoleAeImpl;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OidcIntegrationsMembershipCheck {

    private static final Logger LOG = LoggerFactory.getLogger(OidcIntegrationsMembershipCheck.class);

    /**
     * Resolved once, when the class loads, from the system role definition.
     */
    private static final long OIDC_HTTP_CONNECTED_SYSTEM_USER_GROUP_ID = SystemRoleAeImpl.OIDC_HTTP_CONNECTED_SYSTEM_USER.getGroupId();

    private final GroupServiceHelper groupServiceHelper;

    public OidcIntegrationsMembershipCheck(GroupServiceHelper groupServiceHelper) {
        this.groupServiceHelper = groupServiceHelper;
    }

    public boolean isMemberOfOidcIntegrationsGroup(String username) {
        // Both lookup failures are logged only at debug level and fall through to return false, so
        // callers cannot tell an invalid user from a non-member.
        try {
            return groupServiceHelper.isUserMemberOfGroup(username, OIDC_HTTP_CONNECTED_SYSTEM_USER_GROUP_ID, false);
        } catch (InvalidGroupException e) {
            LOG.debug("Invalid group ID for OIDC Integrations Users group.", e);
        } catch (InvalidUserException e) {
            LOG.debug("Invalid user received when checking for OIDC Integrations Users membership.", e);
        }
        return false;
    }
}
