/*
 * Implements the SignInPageUpdateAdapter contract by passing each cleanUp call to the
 * SignInPageUpdateService given at construction and returning its boolean result unchanged.
 */
package com.torneno.security.auth.service;

import com.torneno.security.auth.oidc.SignInPageUpdateAdapter;
import com.torneno.security.auth.signin.cleanup.service.SignInPageUpdateService;

public class SignInPageUpdateAdapterImpl implements SignInPageUpdateAdapter {

    private final SignInPageUpdateService signInPageUpdateService;

    public SignInPageUpdateAdapterImpl(SignInPageUpdateService signInPageUpdateService) {
        this.signInPageUpdateService = signInPageUpdateService;
    }

    @Override
    public boolean cleanUp() {
        // The result and any exception come straight from the service; this method adds no work of
        // its own.
        return signInPageUpdateService.cleanUp();
    }
}
