/*
 * A Spring Security Authentication that additionally exposes a state string.
 */
package com.torneno.security.auth.oidc;

import org.springframework.security.core.Authentication;

public interface OidcAuthToken extends Authentication {
    public String getState();
}
