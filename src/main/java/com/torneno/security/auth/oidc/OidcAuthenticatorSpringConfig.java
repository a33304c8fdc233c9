/*
 * Registers the OIDC login beans in Spring and imports the adapter and settings-selector
 * configurations they use. One OidcSettingsService, chosen by bean name rather than by type, is
 * shared through a field by the authenticator, the wrapper and the logout delegate. The success
 * listener is declared as a bean so Spring can deliver login success events to it. Its
 * collaborators, the token handler and the membership check, are also built here.
 */
package com.torneno.security.auth.oidc;

import com.torneno.common.config.AdminServicesProvider;
import com.torneno.connectedsystems.ConnectedSystemExternalSystemService;
import com.torneno.features.FeatureToggleClient;
import com.torneno.security.auth.GroupServiceHelper;
import com.torneno.security.auth.UserSyncer;
import com.torneno.security.auth.oidc.logout.OidcLogoutSuccessHandlerDelegate;
import com.torneno.security.auth.oidc.persistence.service.OidcSettingsService;
import com.torneno.suiteapi.security.auth.AppianUserDetailsService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;

@Configuration
@Import({OidcAdaptersSpringConfig.class, OidcSettingsSelectorSpringConfig.class})
public class OidcAuthenticatorSpringConfig {

  // @Lazy at an injection point makes Spring inject a proxy that resolves the named bean on first
  // use, so that bean need not be ready when this configuration is created.
  @Autowired
  @Qualifier("oidcSettingsServiceTestStateDecorator")
  @Lazy
  OidcSettingsService oidcSettingsService;

  @Bean
  public OidcAuthenticator oidcAuthenticator(
      AdminServicesProvider adminServicesProvider,
      UserSyncer userSyncer) {
    // The settings service comes from the qualified field, not from a method parameter, so the
    // authenticator gets the same named bean as the wrapper and logout delegate.
    return new OidcAuthenticator(adminServicesProvider.userProfileService(), userSyncer, oidcSettingsService);
  }

  @Bean
  public OidcIntegrationsMembershipCheck oidcIntegrationsMembershipCheck(GroupServiceHelper groupServiceHelper) {
    return new OidcIntegrationsMembershipCheck(groupServiceHelper);
  }

  @Bean
  public OidcAuthenticatorSuccessListener oidcAuthenticatorSuccessListener(OidcConfiguration oidcConfiguration,
      OidcAuthenticatorTokenHandler oidcAuthenticatorTokenHandler,
      OidcIntegrationsMembershipCheck oidcIntegrationsMembershipCheck) {
    // The listener receives the configuration and the membership check so it can decide whether to
    // persist tokens, and the handler to do the persisting.
    return new OidcAuthenticatorSuccessListener(oidcConfiguration, oidcAuthenticatorTokenHandler, oidcIntegrationsMembershipCheck);
  }

  @Bean
  public OidcAuthenticatorTokenHandler oidcAuthenticatorTokenHandler(
      ConnectedSystemExternalSystemService connectedSystemExternalSystemService
  ) {
    return new OidcAuthenticatorTokenHandlerImpl(connectedSystemExternalSystemService);
  }

  // Lazy, so the wrapper is built only when first requested rather than at context startup.
  @Bean
  @Lazy
  public OidcAuthenticatorWrapper oidcAuthenticatorWrapper(
      AppianUserDetailsService appianUserDetailsService,
      OidcConfiguration oidcConfiguration,
      OidcAuthenticator oidcAuthenticator,
      OidcSettingsSelector oidcSettingsSelector,
      FeatureToggleClient featureToggleClient) {
    return new OidcAuthenticatorWrapper(
        appianUserDetailsService,
        oidcConfiguration,
        oidcAuthenticator,
        oidcSettingsSelector,
        oidcSettingsService,
        featureToggleClient);
  }

  @Bean
  @Lazy
  public OidcLogoutSuccessHandlerDelegate oidcLogoutSuccessHandlerDelegate(
      OidcSettingsSelector oidcSettingsSelector,
      FeatureToggleClient featureToggleClient) {
    return new OidcLogoutSuccessHandlerDelegate(oidcSettingsService, oidcSettingsSelector, featureToggleClient);
  }

}
