/*
 * Ends the identity provider's session after a local logout by redirecting the browser to its end
 * session endpoint, with the ID token and client ID attached. delegate first takes the OIDC login
 * context from the authenticated principal. A feature toggle then decides whether the endpoint
 * comes from that context, as recorded at login, or from the stored settings selected for the
 * user. determineTargetUrl and buildEndpointUri turn the endpoint into the final URL, and the
 * replaceable redirectStrategy sends it. A false result means nothing was done; true means the
 * logout was handled, even when no redirect could be sent.
 */
package com.torneno.security.auth.oidc.logout;

import com.torneno.features.FeatureToggleClient;
import com.torneno.security.LogoutSuccessHandlerDelegate;
import com.torneno.security.auth.AppianLoginContext;
import com.torneno.security.auth.oidc.OidcAppianLoginContext;
import com.torneno.security.auth.oidc.OidcSettingsSelector;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettings;
import com.torneno.security.auth.oidc.persistence.service.OidcSettingsService;
import com.torneno.suiteapi.security.auth.AppianUserDetails;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * On logout of a user who logged in through OIDC, redirects to the OIDC IdP's end session endpoint
 * so that the SSO session between Appian and the OIDC IdP is ended as well.
 */
public class OidcLogoutSuccessHandlerDelegate implements LogoutSuccessHandlerDelegate {

    private static final Logger LOG = LoggerFactory.getLogger(OidcLogoutSuccessHandlerDelegate.class);
    public static final String ID_TOKEN_HINT_QUERY_NAME = "id_token_hint";
    public static final String CLIENT_ID_QUERY_NAME = "client_id";
    private final OidcSettingsSelector oidcSettingsSelector;
    private final OidcSettingsService oidcSettingsService;
    private final FeatureToggleClient featureToggleClient;
    /**
     * Not final, so setRedirectStrategy can replace this default DefaultRedirectStrategy.
     */
    private RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();
    

    public OidcLogoutSuccessHandlerDelegate(OidcSettingsService oidcSettingsService, OidcSettingsSelector oidcSettingsSelector, final FeatureToggleClient featureToggleClient) {
        this.oidcSettingsService = oidcSettingsService;
        this.oidcSettingsSelector = oidcSettingsSelector;
        this.featureToggleClient = featureToggleClient;
    }

    /**
     * Returns false when the principal has no OIDC login context or when no end session endpoint
     * is found. Otherwise it builds the target URL and returns true.
     */
    public boolean delegate(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws IOException {

        final OidcAppianLoginContext loginContext = getAppianLoginContext(authentication);
        if (loginContext == null) {
            return false;
        }

        final Optional<URI> endSessionEndpoint;
        // With the toggle on, the endpoint stored in the login context is used, so a later change
        // to the settings does not affect users who are already logged in. With it off, the
        // settings currently stored for the username are looked up.
        if (featureToggleClient.isFeatureEnabled("ae.pev.multiple-oidc-providers")) {
            endSessionEndpoint = getEndSessionEndpointConfiguredAtTheTimeOfLogin(loginContext);
        } else {
            endSessionEndpoint = getEndSessionEndpointConfiguredAtAdminConsole(authentication.getName());
        }

        if (endSessionEndpoint.isEmpty()) {
            return false;
        }

        String targetUrl = determineTargetUrl(request, endSessionEndpoint.get(), loginContext);
        // The target URL carries the ID token, so only the endpoint is logged
        if (response.isCommitted()) {
            LOG.warn("Did not redirect to {} since response already committed.", endSessionEndpoint.get());
        } else {
            LOG.debug("Redirecting to target {}", endSessionEndpoint.get());
            redirectStrategy.sendRedirect(request, response, targetUrl);
        }
        return true;
    }

    /**
     * Allows overriding of the behaviour when redirecting to a target URL.
     */
    public void setRedirectStrategy(final RedirectStrategy redirectStrategy) {
        this.redirectStrategy = redirectStrategy;
    }

    private String determineTargetUrl(final HttpServletRequest request,
                                      final URI endSessionEndpoint,
                                      final OidcAppianLoginContext loginContext) {
        // Both values come from the login context as captured at login, whichever source supplied
        // the endpoint.
        final String idToken = loginContext.getIdToken();
        final String clientId = loginContext.getClientId();

        // No post_logout_redirect_uri is added to the logout request.
        return buildEndpointUri(endSessionEndpoint, idToken, clientId);
    }

    /**
     * Picks, from all stored OIDC settings, the one that applies to this user. A missing selection
     * is logged as an error and an empty or null endpoint at debug level, and both give an empty
     * result.
     */
    private Optional<URI> getEndSessionEndpointConfiguredAtAdminConsole(String username) {
        final Optional<OidcSettings> oidcSettingsOpt =
                oidcSettingsSelector.selectSettingsForUser(oidcSettingsService.getAllOidcSettings(), username);

        if (!oidcSettingsOpt.isPresent()) {
            LOG.error("Unable to find OIDC settings for user: {}", username);
            return Optional.empty();
        }
        final OidcSettings oidcSettings = oidcSettingsOpt.get();

        if (Strings.isNullOrEmpty(oidcSettings.getEndSessionEndpoint())) {
            LOG.debug("No end session endpoint currently configured at admin console.");
            return Optional.empty();
        }

        LOG.debug("Found end session endpoint {} currently configured at admin console.", oidcSettings.getEndSessionEndpoint());

        // URI.create throws IllegalArgumentException for a malformed stored value, and that
        // exception propagates out of delegate.
        return Optional.of(URI.create(oidcSettings.getEndSessionEndpoint()));
    }

    private Optional<URI> getEndSessionEndpointConfiguredAtTheTimeOfLogin(OidcAppianLoginContext loginContext) {
        final String endSessionEndpoint = loginContext.getEndSessionEndpoint();

        if (Strings.isNullOrEmpty(endSessionEndpoint)) {
            LOG.debug("No end session endpoint configured at the time of login.");
            return Optional.empty();
        }

        LOG.debug("Found end session endpoint {} configured at the time of login.", endSessionEndpoint);

        return Optional.of(URI.create(endSessionEndpoint));
    }

    /**
     * Keeps the endpoint's scheme, host, path and existing query, and appends the two parameters.
     * For example, path /logout with query x=1, ID token t and client ID c gives
     * /logout?x=1&id_token_hint=t&client_id=c.
     */
    private String buildEndpointUri(final URI endSessionEndpoint,
                                    final String idToken,
                                    final String clientId) {

        UriComponentsBuilder builder = UriComponentsBuilder
                .fromUri(endSessionEndpoint);

        builder = builder.queryParam(ID_TOKEN_HINT_QUERY_NAME, idToken);

        builder = builder.queryParam(CLIENT_ID_QUERY_NAME, clientId);

        // encode(UTF_8) escapes characters in the token or client ID that are not allowed in a
        // query component before the string is built.
        return builder.encode(StandardCharsets.UTF_8)
                .build()
                .toUriString();
    }

    /**
     * Returns null instead of throwing when the principal is not an AppianUserDetails or its login
     * context is not an OidcAppianLoginContext. delegate reads null as nothing to do.
     */
    private OidcAppianLoginContext getAppianLoginContext(Authentication authentication) {
        final Object principal = authentication.getPrincipal();

        if (!(principal instanceof AppianUserDetails)) {
            LOG.debug("RP Logout will be skipped since {} is not instance of AppianUserDetails.", principal.getClass().getName());
            return null;
        }

        final AppianLoginContext appianLoginContext = ((AppianUserDetails) principal).getAppianLoginContext();

        if (appianLoginContext instanceof OidcAppianLoginContext) {
            return (OidcAppianLoginContext) appianLoginContext;
        } else {
            LOG.debug("RP Logout will be skipped since {} is not an instance of {}",
                    appianLoginContext.getClass().getName(), OidcAppianLoginContext.class.getSimpleName());
            return null;
        }
    }
}
