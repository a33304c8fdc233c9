/*
 * Adapts ExtendedUserProfileService to OidcUserProfileService. isSystemAdministrator returns the
 * wrapped service's answer unchanged, so OIDC code depends only on the narrower interface.
 */
package com.torneno.security.auth.oidc.persistence.entities;

import com.torneno.ag.ExtendedUserProfileService;

public class OidcUserProfileServiceAdapter implements OidcUserProfileService {

    private final ExtendedUserProfileService userProfileService;

    public OidcUserProfileServiceAdapter(final ExtendedUserProfileService userProfileService) {
        this.userProfileService = userProfileService;
    }

    @Override
    public boolean isSystemAdministrator() {
        return userProfileService.isSystemAdministrator();
    }
}
