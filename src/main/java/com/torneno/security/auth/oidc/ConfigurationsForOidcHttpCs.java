/*
 * Immutable record grouping client credentials, scopes and the token request URL.
 */
package com.torneno.security.auth.oidc;

public record ConfigurationsForOidcHttpCs(
    String clientId,
    String clientSecret,
    String scopes,
    String tokenRequestUrl
) {}
