/*
 * Handles interactive login success events and, for OIDC logins, stores the provider's access and
 * refresh tokens for HTTP connected systems through OidcAuthenticatorTokenHandler. The event is
 * skipped unless three things hold: the principal carries an OIDC login context, HTTP connected
 * systems support is enabled, and the user is in the OIDC integrations group. Once an OIDC context
 * has been found, its access and refresh tokens are cleared from it whatever happens next.
 */
package com.torneno.security.auth.oidc;

import com.torneno.suiteapi.security.auth.AppianUserDetails;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.security.authentication.event.InteractiveAuthenticationSuccessEvent;
import org.springframework.security.core.Authentication;

public class OidcAuthenticatorSuccessListener implements ApplicationListener<InteractiveAuthenticationSuccessEvent> {

    private static final Logger LOG = LoggerFactory.getLogger(OidcAuthenticatorSuccessListener.class);

    private final OidcConfiguration oidcConfiguration;
    private final OidcAuthenticatorTokenHandler oidcAuthenticatorTokenHandler;
    private final OidcIntegrationsMembershipCheck oidcIntegrationsMembershipCheck;

    public OidcAuthenticatorSuccessListener(OidcConfiguration oidcConfiguration,
        OidcAuthenticatorTokenHandler oidcAuthenticatorTokenHandler,
        OidcIntegrationsMembershipCheck oidcIntegrationsMembershipCheck) {
        this.oidcConfiguration = oidcConfiguration;
        this.oidcAuthenticatorTokenHandler = oidcAuthenticatorTokenHandler;
        this.oidcIntegrationsMembershipCheck = oidcIntegrationsMembershipCheck;
    }

    @Override
    public void onApplicationEvent(@NotNull InteractiveAuthenticationSuccessEvent event) {
        // Declared outside the try so the finally block can clear tokens after an early return or
        // a failure.
        OidcAppianLoginContext oidcAppianLoginContext = null;

        try {
            Authentication authentication = event.getAuthentication();

            // Principals without an OIDC login context return before the context is captured, so
            // nothing is cleared for them.
            if (!(authentication.getPrincipal() instanceof AppianUserDetails userDetails)) {
                LOG.debug("Authentication principal is not an instance of AppianUserDetails");
                return;
            }

            if (!(userDetails.getAppianLoginContext() instanceof OidcAppianLoginContext)) {
                LOG.debug("Skipping OIDC tokens persistence: AppianLoginContext is not an instance of OidcAppianLoginContext");
                return;
            }

            oidcAppianLoginContext = (OidcAppianLoginContext) userDetails.getAppianLoginContext();

            String username = userDetails.getUsername();
            if (!oidcConfiguration.isEnabledForHttpConnectedSystems()) {
                LOG.debug("Skipping OIDC tokens persistence for {} OpenID Connect for HTTP Connected Systems is not enabled.", username);
                return;
            }

            if (!oidcIntegrationsMembershipCheck.isMemberOfOidcIntegrationsGroup(username)) {
                LOG.debug("Skipping OIDC tokens persistence for user {} since is not a member of OIDC Integrations group", username);
                return;
            }

            oidcAuthenticatorTokenHandler.persistTokens("httpConnSystem.oidc.oidc", userDetails);
        } catch (Exception e) {
            LOG.error("Could not persist OIDC tokens for HTTP Connected Systems.", e);
        } finally {
            // Runs on every path after the context is set: a disabled configuration, a non-member,
            // success, or an exception.
            if (oidcAppianLoginContext != null) {
                oidcAppianLoginContext.clearAccessAndRefreshTokens();
            }
        }
    }

}
