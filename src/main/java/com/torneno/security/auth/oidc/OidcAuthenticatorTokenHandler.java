package com.torneno.security.auth.oidc;

import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.suiteapi.security.auth.AppianUserDetails;

/**
 * Persist the OIDC access and refresh token after the user has authenticated.
 */
public interface OidcAuthenticatorTokenHandler {

    /**
     * Persist the access and refresh token from OIDC authenticated user.
     * @throws ObjectNotFoundException if the token can not be persisted.
     */
    void persistTokens(String authMethodPersistenceUniqueKey, AppianUserDetails userDetails) throws ObjectNotFoundException;
}
