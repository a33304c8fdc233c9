/*
 * Wires the beans behind the OIDC sign-in filter and assembles the filter, importing the toggle,
 * friendly-name, test-button and predicate configurations. Client registrations are read through
 * the test-state decorated settings service, while the predicate and the ID token decoder factory
 * use the admin-context one. The authorization code path runs from the session-backed request
 * repository through the code-exchange authentication provider into OidcAuthCodeManagerImpl, which
 * also gets a shared executor. Redirects go through OidcFilterRedirectionStrategy, which tries the
 * self-selection handler before the provider handler and sends a 500 when neither redirects.
 */
package com.torneno.security.auth.oidc;

import com.torneno.features.FeatureToggleClient;
import com.torneno.security.auth.AppianAuthenticationDetailsSource;
import com.torneno.security.auth.OidcSSOsManager;
import com.torneno.security.auth.SsoProxyUrlRepairUtil;
import com.torneno.security.auth.oidc.filter.predicate.OidcRuleBackedFilterPredicate;
import com.torneno.security.auth.oidc.persistence.service.OidcSettingsService;
import com.torneno.security.auth.oidc.test.OidcTestButtonSpringConfig;
import com.torneno.security.auth.oidc.test.OidcTestStateManager;
import com.torneno.security.auth.sso.redirecter.SsoFilterRedirectHandler;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.oauth2.client.endpoint.DefaultAuthorizationCodeTokenResponseClient;
import org.springframework.security.oauth2.client.oidc.authentication.OidcAuthorizationCodeAuthenticationProvider;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserRequest;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserService;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserService;
import org.springframework.security.oauth2.client.web.AuthorizationRequestRepository;
import org.springframework.security.oauth2.client.web.HttpSessionOAuth2AuthorizationRequestRepository;
import org.springframework.security.oauth2.core.endpoint.OAuth2AuthorizationRequest;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;

@Lazy
@Configuration
@Import({OidcFeatureTogglesSpringConfig.class, OidcFriendlyNameCheckSpringConfig.class, OidcTestButtonSpringConfig.class,
    OidcFilterPredicateSpringConfig.class})
public class OidcFilterSpringConfig {

  @Autowired
  OidcSuiteConfiguration oidcSuiteConfiguration;
  @Autowired
  OidcConfiguration oidcConfiguration;
  // There are two qualified OidcSettingsService decorators. This field takes the admin-context
  // one, while the registration repository asks for the test-state one through its parameter, so
  // swapping qualifiers changes which decorator each consumer goes through.
  @Autowired
  @Qualifier("oidcSettingsServiceAdminContextDecorator")
  OidcSettingsService oidcSettingsServiceAdminContextDecorator;
  @Autowired
  @Qualifier("appianRedirectStrategy")
  RedirectStrategy appianRedirectStrategy;
  @Autowired
  @Qualifier("appianAuthenticationSuccessHandler")
  AuthenticationSuccessHandler appianAuthenticationSuccessHandler;
  @Autowired
  @Qualifier("portalSessionAuthenticationStrategy")
  SessionAuthenticationStrategy portalSessionAuthenticationStrategy;
  @Autowired
  OidcEncryptionService oidcEncryptionService;
  @Autowired
  SsoProxyUrlRepairUtil ssoProxyUrlRepairUtil;
  @Autowired
  OidcTestStateManager oidcTestStateManager;
  @Autowired
  AppianAuthenticationDetailsSource appianAuthenticationDetailsSource;

  // Combines the test-state settings service with the shared encryption service and test state
  // manager.
  @Bean
  public AppianOidcClientRegistrationRepository oidcClientRegistrationRepository(
      @Qualifier("oidcSettingsServiceTestStateDecorator")
      OidcSettingsService oidcSettingsService
  ) {
    return new AppianOidcClientRegistrationRepository(
        oidcEncryptionService,
        oidcSettingsService,
        oidcTestStateManager
    );
  }

  // The admin-context settings service comes from the field, while the toggle client, SSO manager
  // and friendly-name check arrive as parameters.
  @Bean
  public OidcFilterPredicate oidcFilterPredicate(
      final FeatureToggleClient featureToggleClient,
      final OidcSSOsManager oidcSSOsManager,
      final OidcFriendlyNameCheck oidcFriendlyNameCheck
  ) {
    return new OidcFilterPredicate(
        oidcSuiteConfiguration,
        featureToggleClient,
        oidcConfiguration,
        oidcSSOsManager,
        oidcSettingsServiceAdminContextDecorator,
        oidcFriendlyNameCheck);
  }

  // Keeps the outgoing authorization request in the HTTP session, so a callback is matched only
  // against a request stored in that same session.
  @Bean
  public AuthorizationRequestRepository<OAuth2AuthorizationRequest> authorizationRequestRepository() {
    return new HttpSessionOAuth2AuthorizationRequestRepository();
  }

  @Bean
  public AppianOidcIdTokenDecoderFactory appianOidcIdTokenDecoderFactory() {
    return new AppianOidcIdTokenDecoderFactory(oidcSettingsServiceAdminContextDecorator);
  }

  // Built by hand so that the default ID token decoder factory can be replaced by the
  // settings-aware one. The default token response client exchanges the code, and OidcUserService
  // loads the user's claims.
  @Bean
  public AuthenticationProvider oidcAuthorizationCodeAuthenticationProvider(
      final AppianOidcIdTokenDecoderFactory appianOidcIdTokenDecoderFactory) {
    DefaultAuthorizationCodeTokenResponseClient authorizationCodeTokenResponseClient = new DefaultAuthorizationCodeTokenResponseClient();
    OAuth2UserService<OidcUserRequest, OidcUser> userService = new OidcUserService();
    OidcAuthorizationCodeAuthenticationProvider provider = new OidcAuthorizationCodeAuthenticationProvider(
        authorizationCodeTokenResponseClient, userService);
    provider.setJwtDecoderFactory(appianOidcIdTokenDecoderFactory);
    return provider;
  }

  @Bean
  public OidcAuthCodeManager oidcAuthCodeManager(
      final ClientRegistrationRepository oidcClientRegistrationRepository,
      final AuthorizationRequestRepository<OAuth2AuthorizationRequest> authorizationRequestRepository,
      final AuthenticationProvider oidcAuthorizationCodeAuthenticationProvider,
      final OidcSuiteConfiguration oidcSuiteConfiguration,
      final ExecutorService oidcExecutorService
  ) {
    return new OidcAuthCodeManagerImpl(
        oidcClientRegistrationRepository,
        authorizationRequestRepository,
        oidcAuthorizationCodeAuthenticationProvider,
        oidcSuiteConfiguration,
        oidcExecutorService
    );
  }

  // A cached pool creates threads on demand with no fixed limit and reuses idle ones; only the
  // auth code manager receives it here.
  @Bean
  public ExecutorService oidcExecutorService() {
    return Executors.newCachedThreadPool();
  }

  @Bean
  public OidcReturnUrlManager oidcReturnUrlManager() {
    return new OidcReturnUrlManager(ssoProxyUrlRepairUtil);
  }

  // Order 0 puts this handler first in the list given to OidcFilterRedirectionStrategy. The
  // provider handler runs only when this one returns false.
  @Bean
  @Order(0)
  public SsoFilterRedirectHandler oidcSelfSelectionSsoRedirectHandler(
      OidcSSOsManager oidcSSOsManager,
      OidcFriendlyNameCheck oidcFriendlyNameCheck,
      FeatureToggleClient featureToggleClient) {
    return new OidcSelfSelectionSsoFilterRedirectHandler(oidcSSOsManager,
        oidcFriendlyNameCheck,
        featureToggleClient);
  }

  @Bean
  @Order(1)
  public SsoFilterRedirectHandler oidcProviderSsoRedirectHandler() {
    return new OidcProviderSsoFilterRedirectHandler(appianRedirectStrategy);
  }

  // The list arrives sorted by the handlers' @Order values, and the strategy stops at the first
  // handler that returns true.
  @Bean
  public OidcFilterRedirectionStrategy oidcFilterRedirectionStrategy(List<SsoFilterRedirectHandler> ssoFilterRedirectHandlers) {
    return new OidcFilterRedirectionStrategy(ssoFilterRedirectHandlers);
  }

  ////// The Filter Bean
  @Bean
  public OidcFilter oidcFilter(
      final OidcFilterRedirectionStrategy oidcFilterRedirectionStrategy,
      final AuthenticationManager authenticationManager,
      final ClientRegistrationRepository oidcClientRegistrationRepository,
      final OidcFilterPredicate oidcFilterPredicate,
      final OidcRuleBackedFilterPredicate oidcRuleBackedFilterPredicate,
      final AuthorizationRequestRepository<OAuth2AuthorizationRequest> authorizationRequestRepository,
      final OidcAuthCodeManager oidcAuthCodeManager,
      final OidcReturnUrlManager oidcReturnUrlManager,
      final FeatureToggleClient featureToggleClient) {
    // The filter receives both the older OidcFilterPredicate and the rule-backed predicate,
    // together with the toggle client.
    OidcFilter oidcFilter = new OidcFilter(
        oidcFilterRedirectionStrategy,
        authenticationManager,
        appianAuthenticationSuccessHandler,
        portalSessionAuthenticationStrategy,
        oidcClientRegistrationRepository,
        authorizationRequestRepository,
        oidcFilterPredicate,
        oidcRuleBackedFilterPredicate,
        oidcAuthCodeManager,
        oidcReturnUrlManager,
        featureToggleClient);
    // The authentication details source is set after construction instead of being passed to the
    // constructor.
    oidcFilter.setAuthenticationDetailsSource(appianAuthenticationDetailsSource);
    return oidcFilter;
  }

}
