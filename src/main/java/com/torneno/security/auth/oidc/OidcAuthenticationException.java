/*
 * AuthenticationServiceException subtype for OIDC failures, built with or without a cause; the
 * timeout and missing-user-data exceptions extend it.
 */
package com.torneno.security.auth.oidc;

import org.springframework.security.authentication.AuthenticationServiceException;

public class OidcAuthenticationException extends AuthenticationServiceException {

    public OidcAuthenticationException(String msg, Throwable t) {
        super(msg, t);
    }

    public OidcAuthenticationException(String msg) {
        super(msg);
    }
}
