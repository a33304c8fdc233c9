/*
 * Result of a bulk settings update: whether the sign-in page was changed.
 */
package com.torneno.security.auth.oidc.persistence.model;

public record OidcUpdateResults(boolean signInPageUpdated) {}
