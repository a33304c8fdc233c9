package com.torneno.security.auth;

import com.torneno.security.auth.activity.DefaultAppianLoginContext;
import com.torneno.type.refs.GroupRef;
import com.torneno.type.refs.UserRef;

import java.security.Principal;
import java.util.Locale;
import java.util.Set;

/**
 * SecurityContext represents the Principal who is the current executor of the system.
 *
 * Note that the object referenced by SecurityContext implements Principal.
 */
public interface SecurityContext extends Principal {
    /**
     * Lets callers test for a missing user before relying on getUserRef.
     */
    boolean isUserRefNull();

    UserRef getUserRef();

    String getUserUuid();

    Locale getOverrideLocale();

    boolean isAllowOverrideForDisabledLocale();

    /**
     * Indicates if the user is a super user.
     *
     * @return true if the user is a super user; otherwise false.
     */
    boolean isAdsSuperUser();

    /**
     * Get the UUIDs of all groups this user is a member of.
     *
     * @return the set of UUIDs for all groups this user is a member of.
     */
    Set<String> getMemberGroupUuids();

    /**
     * Get GroupRefs for all the groups this user is a member of.
     *
     * @return the set of GroupRefs for all groups this user is a member of.
     */
    Set<GroupRef> getMemberGroupRefs();

    /**
     * Get the roles associated with this user.
     *
     * @return the set of the roles of this user.
     */
    Set<String> getRoles();

    /**
     * Separate from getRoles and isAdsSuperUser; each implementation decides its own meaning.
     */
    boolean isSysAdmin();

    /**
     * IMPORTANT: grantorName might NOT be the current user. If the user is trying to login as another user
     * (i.e. auth as another), then the current user will NOT be the grantor.
     *
     * @return Name of a grantor, if a user was granted administrative role(s)
     */
    String getGrantorName();

    /**
     * IMPORTANT: the grantor might NOT be the current user. If the user is trying to login as another user
     * (i.e. auth as another), then the current user will NOT be the grantor.
     *
     * @return set of grantor's roles if a user was granted roles by a Grantor
     */
    Set<String> getGrantorRoles();

    /**
     * Indicates whether the originating AuthenticationProvider is the Appian internal provider.
     */
    boolean isAuthenticatedByAppianInternalProvider();

    /**
     * Returns true if session is authenticated using SAML provider and false otherwise
     */
    boolean isLoggedInThroughSaml();

    /**
     * Get extra metadata (like friendly name for the identity provider used for a given session) for a given session.
     *
     * @return the additional context for the given session; defaults to a {@link DefaultAppianLoginContext}.
     */
    default AppianLoginContext getAppianLoginContext() {
        // Implementations that do not override this return a new default context on every call, so
        // callers get the default values rather than null.
        return new DefaultAppianLoginContext();
    }
}
