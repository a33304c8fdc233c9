/*
 * Adapts RememberIdpService to SsoRememberAuthProvider, exposing the saved identity provider for a
 * request and response as an Optional.
 */
package com.torneno.security.auth.oidc.rememberme;

import com.torneno.security.auth.rememberme.SsoRememberAuthProvider;
import com.torneno.security.auth.saml.rememberidp.RememberIdpService;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SsoRememberAuthProviderAdapter implements SsoRememberAuthProvider {

    private final RememberIdpService rememberIdpService;

    public SsoRememberAuthProviderAdapter(final RememberIdpService rememberIdpService) {
        this.rememberIdpService = rememberIdpService;
    }

    @Override
    public Optional<String> retrieveSavedAuthProvider(final HttpServletRequest request, final HttpServletResponse response) {
        // Optional.ofNullable turns a null result from retrieveSavedIdp into an empty Optional and
        // wraps any other value.
        return Optional.ofNullable(rememberIdpService.retrieveSavedIdp(request, response));
    }
}
