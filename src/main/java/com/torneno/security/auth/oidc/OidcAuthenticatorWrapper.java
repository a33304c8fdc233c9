/*
 * Extends ConditionalAuthenticatorWrapper to handle OIDC logins. shouldUseAuthenticator decides
 * whether an incoming Authentication belongs here. It rejects OIDC users who arrive through
 * another scheme and, with the multiple-providers toggle on, users whose login came from a
 * provider other than the one their settings select. authenticate resolves or creates the profile
 * through OidcAuthenticator. postAuthenticate then stores the ID, access and refresh tokens in an
 * OIDC login context on the user details, where OidcAuthenticatorSuccessListener later reads them.
 * With the toggle off, every settings lookup uses the fixed friendly name "oidc".
 */
package com.torneno.security.auth.oidc;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.features.FeatureToggleClient;
import com.torneno.security.auth.ConditionalAuthenticatorWrapper;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettings;
import com.torneno.security.auth.oidc.persistence.service.OidcSettingsService;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.personalization.UserProfile;
import com.torneno.suiteapi.security.auth.AppianUserDetails;
import com.torneno.suiteapi.security.auth.AppianUserDetailsService;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.client.authentication.OAuth2LoginAuthenticationToken;
import org.springframework.security.oauth2.core.OAuth2RefreshToken;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;

public class OidcAuthenticatorWrapper extends ConditionalAuthenticatorWrapper {

    private static final Logger LOG = LoggerFactory.getLogger(OidcAuthenticatorWrapper.class);

    private static final int AUTH_PRIORITY = 500;

    private static final String OIDC_LOGIN_PRODUCT_METRIC_KEY = "login.oidc";

    private static final String UNABLE_TO_FIND_OIDC_SETTINGS = "Unable to find OIDC settings.";

    private final OidcAuthenticator oidcAuthenticator;
    private final OidcConfiguration oidcConfiguration;
    private final OidcSettingsSelector oidcSettingsSelector;

    private final OidcSettingsService oidcSettingsService;
    private final FeatureToggleClient featureToggleClient;

    public OidcAuthenticatorWrapper(AppianUserDetailsService appianUserDetailsService,
            OidcConfiguration oidcConfiguration,
            OidcAuthenticator oidcAuthenticator,
            OidcSettingsSelector oidcSettingsSelector,
            OidcSettingsService oidcSettingsService,
            FeatureToggleClient featureToggleClient) {
        super(appianUserDetailsService);
        this.oidcConfiguration = oidcConfiguration;
        this.oidcAuthenticator = oidcAuthenticator;
        this.oidcSettingsSelector = oidcSettingsSelector;
        this.oidcSettingsService = oidcSettingsService;
        this.featureToggleClient = featureToggleClient;
    }

    @Override
    public boolean shouldUseAuthenticator(Authentication authentication) {
        // With OIDC disabled, no token is claimed and no settings lookup happens.
        if (!oidcConfiguration.isEnabled()) {
            return false;
        }
        // Identify whether an OIDC token is present
        Class<? extends Authentication> authenticationClass = authentication.getClass();
        // supports also checks isEnabled, which is already true here, so this reduces to whether
        // the token is an OidcAuthToken.
        boolean supportsOidcAuth = supports(authenticationClass);

        // Called outside the try, so a missing-settings error from getUsername is not caught by
        // the handlers below. For non-OIDC tokens this is just authentication.getName().
        String username = getUsername(supportsOidcAuth, authentication);

        try {
            // Get the Oidc Settings for user, and see if the same token type is being used
            // If already in OIDC group but somehow using other auth
            // then throw an error.
            Optional<OidcSettings> oidcSettings = getOidcSettings(username);
            // Example: a non-OIDC token for a user whose settings resolve is rejected with
            // BadCredentialsException instead of returning false.
            if (!supportsOidcAuth && oidcSettings.isPresent()) {
                LOG.error("OIDC user '{}' is being authenticated by another auth scheme via token {}.",
                        username, authenticationClass.getSimpleName());
                throw new BadCredentialsException(String.format("Failed to authenticate using %s. Expected OidcAuthToken.", authenticationClass.getSimpleName()));
            }

            if (supportsOidcAuth) {
                if (oidcSettings.isEmpty()) {
                    LOG.error("User {} did not belong to any valid OIDC auth group.", username);
                    throw new OidcAuthenticationException(UNABLE_TO_FIND_OIDC_SETTINGS);
                }

                // Only with multiple providers must the login's registration id equal the friendly
                // name of the settings chosen for the user.
                if (featureToggleClient.isFeatureEnabled("ae.pev.multiple-oidc-providers")) {
                    String authAttemptFriendlyName = getFriendlyName(authentication);
                    String expectedFriendlyName = oidcSettings.get().getFriendlyName();
                    if (!Objects.equals(authAttemptFriendlyName, expectedFriendlyName)) {
                        LOG.error("User does not belong to expected OP Authentication Group. Expected OP: {}, AuthAttempt OP: {}", expectedFriendlyName,
                                authAttemptFriendlyName);
                        throw new BadCredentialsException("Invalid OIDC settings for " + authenticationClass.getName());
                    }
                }
            }
            // Reached either with a non-OIDC token for a user without OIDC settings (false) or
            // with an OIDC token that passed every check (true).
            return supportsOidcAuth;
        } catch (InvalidUserException e) {
            LOG.error("Received InvalidUserException for user {} due to {}",
                    new Object[] {username, e.getCause(), e});
            boolean isMultipleOidcSupported = featureToggleClient.isFeatureEnabled("ae.pev.multiple-oidc-providers");
            if (supportsOidcAuth) {
                return shouldAutoCreateUser(username, isMultipleOidcSupported ? getFriendlyName(authentication) : "oidc");
            }
        } catch (AuthenticationException e) {
            LOG.error("Received AuthenticationException for user {} due to {}",
                    new Object[] {username, e.getCause(), e});
            throw e;
        } catch (Exception e) {
            LOG.error("Unexpected exception processing authentication request for user {} due to {}",
                    new Object[] {username, e.getCause(), e});
            throw new InternalAuthenticationServiceException("Failed to process authentication request", e);
        }
        return false;
    }

    @Override
    protected boolean supports(Class<?> authenticationBeanClass) {
        return oidcConfiguration.isEnabled() &&
                OidcAuthToken.class.isAssignableFrom(authenticationBeanClass);
    }

    @Override
    protected UserProfile authenticate(Authentication secAuth) throws Exception {
        // The profile lookup and any creation run through runAsAdminWithException rather than
        // directly.
        return SpringSecurityContextHelper.runAsAdminWithException(() -> getUserProfile(secAuth));
    }

    @Override
    protected void postAuthenticate(AppianUserDetails userDetails, Authentication authentication) {
        super.postAuthenticate(userDetails, authentication);

        // This cast assumes the principal is an OAuth2LoginAuthenticationToken, as every OIDC-path
        // method in this class does.
        OAuth2LoginAuthenticationToken loginToken =
                (OAuth2LoginAuthenticationToken) authentication.getPrincipal();

        String clientId = loginToken.getClientRegistration().getClientId();

        OidcUser oidcUser = (OidcUser) loginToken.getPrincipal();

        String refreshTokenValue = null;
        // The provider may omit the refresh token; the context then holds null and the token
        // handler only logs its absence.
        OAuth2RefreshToken refreshToken = loginToken.getRefreshToken();
        if (refreshToken != null) {
            refreshTokenValue = refreshToken.getTokenValue();
        }

        String endSessionEndpoint = null;
        // The end-session endpoint is looked up only with multiple providers. It stays null when
        // the toggle is off or no settings match the name.
        if (featureToggleClient.isFeatureEnabled("ae.pev.multiple-oidc-providers")) {
            Optional<OidcSettings> oidcSettings = oidcSettingsService.getOidcSettingsByFriendlyName(getFriendlyName(authentication));
            endSessionEndpoint = oidcSettings.map(OidcSettings::getEndSessionEndpoint).orElse(null);
        }

        OidcAppianLoginContext oidcAppianLoginContext = OidcAppianLoginContext.builder()
                .withIdToken(oidcUser.getIdToken().getTokenValue())
                .withClientId(clientId)
                .withAccessToken(loginToken.getAccessToken().getTokenValue())
                .withAccessTokenExpiresAt(loginToken.getAccessToken().getExpiresAt())
                .withRefreshToken(refreshTokenValue)
                .withFriendlyName(loginToken.getClientRegistration().getRegistrationId())
                .withEndSessionEndpoint(endSessionEndpoint)
                .build();

        // Setting this context is what lets OidcAuthenticatorSuccessListener act on the login;
        // that listener then persists and clears the access and refresh tokens.
        userDetails.setAppianLoginContext(oidcAppianLoginContext);
        ProductMetricsAggregatedDataCollector.recordData(OIDC_LOGIN_PRODUCT_METRIC_KEY);
    }

    public int getPriority() {
        return AUTH_PRIORITY;
    }

    /**
     * Uses the registration id as friendly name with multiple providers and "oidc" without, the
     * same choice getUsername makes.
     */
    public UserProfile getUserProfile(Authentication authentication) {
        OAuth2LoginAuthenticationToken loginToken =
                (OAuth2LoginAuthenticationToken) authentication.getPrincipal();

        OidcUser oidcUser = (OidcUser) loginToken.getPrincipal();

        // Create user or update them in Appian
        return oidcAuthenticator.authenticateUser(oidcUser,
                (featureToggleClient.isFeatureEnabled("ae.pev.multiple-oidc-providers")) ?
                        loginToken.getClientRegistration().getRegistrationId() : "oidc");
    }

    /**
     * Throws when no settings match, so an unknown provider fails the login instead of returning
     * false.
     */
    private boolean shouldAutoCreateUser(String username, String friendlyName) {
        // The toggle is checked again here, so with it off the name passed in is ignored and
        // "oidc" is used.
        Optional<OidcSettings> oidcSettings = (featureToggleClient.isFeatureEnabled("ae.pev.multiple-oidc-providers")) ?
                oidcSettingsService.getOidcSettingsByFriendlyName(friendlyName) : oidcSettingsService.getOidcSettingsByFriendlyName("oidc");
        if (oidcSettings.isPresent()) {
            LOG.debug("{} user will {}be created.",
                    username, oidcSettings.get().isAutoCreateUsers() ? "" : "NOT ");
            return oidcSettings.get().isAutoCreateUsers();
        }
        LOG.error("Cannot determine OIDC settings for user in order to create it.");
        throw new OidcAuthenticationException("Unable to find OIDC settings when auto create user is enabled.");
    }

    private Optional<OidcSettings> getOidcSettings(String username) throws InvalidUserException {
        return oidcSettingsSelector.selectSettingsForUser(oidcSettingsService.getAllOidcSettings(), username);
    }

    private String getFriendlyName(Authentication authentication) {
        OAuth2LoginAuthenticationToken loginToken =
                (OAuth2LoginAuthenticationToken) authentication.getPrincipal();
        return loginToken.getClientRegistration().getRegistrationId();
    }

    private String getUsername(boolean supportsOidcAuth, Authentication authentication) {
        // For OIDC tokens the username comes from the OIDC user via the chosen provider's
        // settings. A missing provider fails here, before shouldUseAuthenticator's try block.
        if (supportsOidcAuth) {
            String friendlyName = (featureToggleClient.isFeatureEnabled("ae.pev.multiple-oidc-providers")) ?
                    getFriendlyName(authentication) : "oidc";

            Optional<OidcSettings> currentSettings = oidcSettingsService.getOidcSettingsByFriendlyName(friendlyName);
            if (currentSettings.isEmpty()) {
                LOG.error("Unable to find corresponding OIDC provider settings for '{}'.", friendlyName);
                throw new OidcAuthenticationException(UNABLE_TO_FIND_OIDC_SETTINGS);
            }

            OAuth2LoginAuthenticationToken loginToken =
                    (OAuth2LoginAuthenticationToken) authentication.getPrincipal();

            OidcUser oidcUser = (OidcUser) loginToken.getPrincipal();
            return OidcUserDataParser.returnUsernameUsingSettings(oidcUser, currentSettings.get());
        } else {
            return authentication.getName();
        }
    }

}
