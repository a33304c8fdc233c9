/*
 * OIDC authentication failure carrying only a message and no cause.
 */
package com.torneno.security.auth.oidc;

public class OidcUserDataMissingException extends OidcAuthenticationException {
    public OidcUserDataMissingException(String message) {
        super(message);
    }
}
