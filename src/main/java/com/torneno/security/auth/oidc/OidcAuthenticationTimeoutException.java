/*
 * Narrows OidcAuthenticationException to timeouts, so handlers can catch them apart from other
 * failures.
 */
package com.torneno.security.auth.oidc;

public class OidcAuthenticationTimeoutException extends OidcAuthenticationException  {
    public OidcAuthenticationTimeoutException(String msg, Throwable t) {
        super(msg, t);
    }
    public OidcAuthenticationTimeoutException(String msg) {
        super(msg);
    }
}
