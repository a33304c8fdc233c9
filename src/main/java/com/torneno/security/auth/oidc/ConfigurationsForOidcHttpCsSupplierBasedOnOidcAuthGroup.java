/*
 * Builds a ConfigurationsForOidcHttpCs for the OIDC settings assigned to the current user: client
 * id, decrypted client secret, scopes and token URL. get reads the username from the security
 * context and loads every OIDC settings record through runAsAdmin. OidcSettingsSelector then picks
 * the user's record, and the Spring client registration repository, keyed by that record's
 * friendly name, supplies the token endpoint. When a needed piece is missing along this path, the
 * call throws IllegalStateException instead of returning null.
 */
package com.torneno.security.auth.oidc;

import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettings;
import com.torneno.security.auth.oidc.persistence.service.OidcSettingsService;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;

public class ConfigurationsForOidcHttpCsSupplierBasedOnOidcAuthGroup implements Supplier<ConfigurationsForOidcHttpCs> {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationsForOidcHttpCsSupplierBasedOnOidcAuthGroup.class);

    private final SecurityContextProvider securityContextProvider;
    private final OidcSettingsService oidcSettingsService;
    private final OidcSettingsSelector oidcSettingsSelector;
    private final ClientRegistrationRepository clientRegistrationRepository;
    private final OidcEncryptionService oidcEncryptionService;

    public ConfigurationsForOidcHttpCsSupplierBasedOnOidcAuthGroup(SecurityContextProvider securityContextProvider,
                                                                   OidcSettingsService oidcSettingsService,
                                                                   OidcSettingsSelector oidcSettingsSelector,
                                                                   ClientRegistrationRepository clientRegistrationRepository,
                                                                   OidcEncryptionService oidcEncryptionService) {
        this.securityContextProvider = securityContextProvider;
        this.oidcSettingsService = oidcSettingsService;
        this.oidcSettingsSelector = oidcSettingsSelector;
        this.clientRegistrationRepository = clientRegistrationRepository;
        this.oidcEncryptionService = oidcEncryptionService;
    }

    @Override
    public ConfigurationsForOidcHttpCs get() {
        // With no context there is no username to select settings by, so the call stops here
        // instead of going on.
        SecurityContext securityContext = securityContextProvider.get();
        if (securityContext == null) {
            LOG.error("Unable to fetch configurations since security context provider returned null and we can't determine the username.");
            throw new IllegalStateException("Security Context was not set.");
        }
        String username = securityContext.getUserRef().getUsername();
        if (Strings.isNullOrEmpty(username)) {
            LOG.error("Security context returned a null or empty username: {}", username);
            throw new IllegalStateException("Username was null or empty.");
        }
        // The whole list is loaded because the selector chooses among all records for this
        // username.
        List<OidcSettings> allOidcSettings = SpringSecurityContextHelper.runAsAdmin(oidcSettingsService::getAllOidcSettings);

        Optional<OidcSettings> oidcSettingsOptional = oidcSettingsSelector.selectSettingsForUser(allOidcSettings, username);
        if (oidcSettingsOptional.isEmpty()) {
            LOG.error("Unable to fetch oidc settings for username: {}", username);
            throw new IllegalStateException("Unable to find oidc settings for given user.");
        }
        OidcSettings oidcSettings = oidcSettingsOptional.get();

        LOG.debug("Determined oidc {} that was last fetched on {} for user {}.", oidcSettings.getFriendlyName(),
                oidcSettings.getLastFetchedTs(), username);

        // The registration id is the settings' friendly name, so the token URI comes from the
        // client registration for that provider rather than from the settings record.
        String tokenRequestUrl = SpringSecurityContextHelper.runAsAdmin(() -> clientRegistrationRepository.findByRegistrationId(oidcSettings.getFriendlyName())
                .getProviderDetails()
                .getTokenUri());
        // The client secret is stored encrypted and is decrypted just before it goes into the
        // returned configuration; the debug line below logs the client id, scopes and URL but not
        // the secret.
        ConfigurationsForOidcHttpCs configurationsForOidcHttpCs = new ConfigurationsForOidcHttpCs(oidcSettings.getClientId(),
                oidcEncryptionService.decryptFromString(oidcSettings.getClientSecret()), oidcSettings.getScopes(),
                tokenRequestUrl);
        LOG.debug("Configurations determined for user '{}': Friendly Name - '{}', ClientId - '{}', Scopes - '{}', TokenRequestUrl - '{}'",
                username, oidcSettings.getFriendlyName(), oidcSettings.getClientId(), oidcSettings.getScopes(), tokenRequestUrl);

        return configurationsForOidcHttpCs;
    }
}
