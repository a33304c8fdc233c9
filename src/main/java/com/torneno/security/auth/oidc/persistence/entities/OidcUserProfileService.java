package com.torneno.security.auth.oidc.persistence.entities;

/**
 * Actions performed in OIDC specification that are tied to User Profile (ex. BE exceptions, domain layer, etc).
 */
public interface OidcUserProfileService {
    /**
     * Checks whether the user is a system admin.
     *
     * @return True iff the user is a system admin
     */
    boolean isSystemAdministrator();
}
