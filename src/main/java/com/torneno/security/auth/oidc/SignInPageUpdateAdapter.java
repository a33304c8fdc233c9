package com.torneno.security.auth.oidc;

/**
 * Separates the sign-in page clean-up from oidc settings update operations.
 */
public interface SignInPageUpdateAdapter {

    /**
     * Passed to OidcSettingsService.updateAll, whose result reports whether the sign-in page
     * changed.
     */
    boolean cleanUp();

}
