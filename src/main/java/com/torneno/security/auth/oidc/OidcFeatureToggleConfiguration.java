/*
 * Exposes one boolean feature-flag query for callers to gate behaviour on.
 */
package com.torneno.security.auth.oidc;

public interface OidcFeatureToggleConfiguration {
    boolean isAppianEngineeringFeatureEnabled();
}
