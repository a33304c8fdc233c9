/*
 * Declares the beans that carry a web sign-in from request to session and builds the four filter
 * chains that run them. The form filter, the basic filter from WebAuthenticationSpringConfig and
 * the remember-me filter all authenticate through the one ProviderManager built here. Form and
 * remember-me sign-ins then pass through the same composite session strategy. The chains share
 * filter instances and differ only in their matcher, the first (context persistence) filter and
 * one extra SSO filter. FilterChainProxy runs the first chain whose matcher accepts the request,
 * so the order of the chain list decides which filters a request meets.
 */
package com.torneno.security.auth;

import com.torneno.security.SecurityConstants;
import com.torneno.security.auth.mfa.MfaVerificationCodeFilter;
import com.torneno.security.auth.activity.UserActivityFilter;
import com.torneno.security.auth.rememberme.AppianPersistentTokenBasedRememberMeServices;
import com.torneno.security.auth.rememberme.AppianPersistentTokenRepository;
import com.torneno.security.auth.rememberme.RememberMeScsHandler;
import com.torneno.security.auth.rememberme.RememberMeSettings;
import com.torneno.security.auth.rememberme.RememberMeTokenValidator;
import com.torneno.security.auth.saml.SamlLogoutServlet;
import com.torneno.security.auth.sso.SsoCommon;
import com.torneno.security.auth.sso.filter.SsoRedirectFilter;
import com.torneno.security.auth.session.AppianConcurrentSessionControlStrategy;
import com.torneno.security.csrf.CsrfChannelProcessingFilter;
import com.torneno.security.csrf.FormLoginFilter;
import com.torneno.suite.cfg.SamlConfiguration;
import com.torneno.suiteapi.common.spring.security.CompositeSessionAuthenticationStrategy;
import com.torneno.suiteapi.security.auth.AppianUserDetailsService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpHeaders;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.RememberMeAuthenticationProvider;
import org.springframework.security.authorization.AuthenticatedAuthorizationManager;
import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.web.DefaultSecurityFilterChain;
import org.springframework.security.web.FilterChainProxy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.access.ExceptionTranslationFilter;
import org.springframework.security.web.access.intercept.AuthorizationFilter;
import org.springframework.security.web.access.intercept.RequestMatcherDelegatingAuthorizationManager;
import org.springframework.security.web.authentication.DelegatingAuthenticationEntryPoint;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.authentication.logout.LogoutFilter;
import org.springframework.security.web.authentication.rememberme.RememberMeAuthenticationFilter;
import org.springframework.security.web.authentication.session.ChangeSessionIdAuthenticationStrategy;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.security.web.context.NullSecurityContextRepository;
import org.springframework.security.web.context.SecurityContextPersistenceFilter;
import org.springframework.security.web.savedrequest.RequestCache;
import org.springframework.security.web.savedrequest.RequestCacheAwareFilter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.AnyRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestHeaderRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.filter.CompositeFilter;

/**
 * The beans of the web sign-in that the other authentication configurations ask for, and the
 * {@code springSecurityFilterChain} that puts the filters of those configurations in order.
 */
@Configuration
@Import({AppianAuthenticationSpringConfig.class, WebAuthenticationSpringConfig.class})
public class BaseAuthenticationSpringConfig {

  /** The sign-in page; the failure handler sends users there when SAML is on. */
  public static final String SIGN_IN_PAGE = AppianAuthenticationFailureHandler.LOGIN_JSP_URL;

  /** Pages reached without being signed in. */
  private static final String[] OPEN_PATHS = {
      SIGN_IN_PAGE, SecurityConstants.AUTH_PATH, "/logout", "/portal/logout.jsp", "/favicon.ico",
      "/cors", "/cors/wc" };

  @Bean
  public AppianAuthenticationEventPublisher appianAuthenticationEventPublisher(
      ApplicationEventPublisher applicationEventPublisher) {
    return new AppianAuthenticationEventPublisher(applicationEventPublisher);
  }

  // Registered under both names, so lookups by Spring Security's conventional bean name get this
  // same manager.
  @Bean(name = {"authenticationManager", "org.springframework.security.authenticationManager"})
  public AuthenticationManager authenticationManager(CompositeAuthenticator compositeAuthenticator,
      RememberMeAuthenticationProvider rememberMeAuthenticationProvider,
      AppianAuthenticationEventPublisher appianAuthenticationEventPublisher) {
    // ProviderManager asks the providers in this order, skipping any that does not support the
    // token's type, so the platform provider is tried before the remember-me provider.
    List<AuthenticationProvider> providers = Arrays.asList(
        new AppianAuthenticationProvider(compositeAuthenticator), rememberMeAuthenticationProvider);
    ProviderManager providerManager = new ProviderManager(providers);
    // Every success or failure that passes through this manager is published as an event through
    // the platform publisher.
    providerManager.setAuthenticationEventPublisher(appianAuthenticationEventPublisher);
    return providerManager;
  }

  @Bean
  public AppianRedirectStrategy appianRedirectStrategy() {
    return new AppianRedirectStrategy();
  }

  @Bean
  public RequestCache requestCache() {
    // One cache instance is shared by the success handler, RequestCacheAwareFilter and
    // ExceptionTranslationFilter, so a request saved when it was turned away is the one restored
    // after sign-in.
    return new AppianHttpSessionRequestCache();
  }

  @Bean
  public AppianAuthenticationSuccessHandler appianAuthenticationSuccessHandler(
      AppianRedirectStrategy appianRedirectStrategy, RequestCache requestCache) {
    AppianAuthenticationSuccessHandler handler = new AppianAuthenticationSuccessHandler(appianRedirectStrategy);
    handler.setRequestCache(requestCache);
    // Used when the cache holds no saved request, for example when the user opened the sign-in
    // page directly.
    handler.setDefaultTargetUrl("/");
    return handler;
  }

  @Bean
  public AppianAuthenticationFailureHandler appianAuthenticationFailureHandler(
      AppianRedirectStrategy appianRedirectStrategy, SamlConfiguration samlConfig) {
    return new AppianAuthenticationFailureHandler(appianRedirectStrategy, samlConfig);
  }

  @Bean
  public AppianPortalSessionAuthenticationStrategy portalSessionAuthenticationStrategy(
      AppianAuthenticationEventPublisher appianAuthenticationEventPublisher) {
    return new AppianPortalSessionAuthenticationStrategy(appianAuthenticationEventPublisher);
  }

  /**
   * After a sign-in: a new session id (against session fixation), the session limit, then the portal
   * session.
   */
  @Bean
  public CompositeSessionAuthenticationStrategy appianSamlPortalSessionAuthenticationStrategy(
      AppianConcurrentSessionControlStrategy appianConcurrentSessionControlStrategy,
      AppianPortalSessionAuthenticationStrategy portalSessionAuthenticationStrategy) {
    // The same composite instance goes to the form filter and to the remember-me services, so both
    // kinds of sign-in get a new session id and the session checks.
    return new CompositeSessionAuthenticationStrategy(Arrays.<SessionAuthenticationStrategy>asList(
        new ChangeSessionIdAuthenticationStrategy(), appianConcurrentSessionControlStrategy,
        portalSessionAuthenticationStrategy));
  }

  @Bean
  public AppianAuthenticationDetailsSource appianAuthenticationDetailsSource() {
    // Form sign-ins are recorded as PORTAL. The remember-me services build their own REMEMBER_ME
    // source instead of using this bean.
    return new AppianAuthenticationDetailsSource(LoginEntryPoint.PORTAL);
  }

  @Bean
  public RememberMeScsHandler rememberMeScsHandler(RememberMeSettings rememberMeSettings) {
    return new RememberMeScsHandler(rememberMeSettings);
  }

  @Bean
  public AppianPersistentTokenBasedRememberMeServices appianRememberMeServices(
      RememberMeSettings rememberMeSettings,
      AppianUserDetailsService appianUserDetailsService,
      AppianPersistentTokenRepository rememberMeTokenRepository,
      RememberMeTokenValidator rememberMeTokenValidator,
      RememberMeScsHandler rememberMeScsHandler,
      CompositeSessionAuthenticationStrategy appianSamlPortalSessionAuthenticationStrategy) {
    return new AppianPersistentTokenBasedRememberMeServices(rememberMeSettings, appianUserDetailsService,
        rememberMeTokenRepository, rememberMeTokenValidator, rememberMeScsHandler,
        new AppianAuthenticationDetailsSource(LoginEntryPoint.REMEMBER_ME),
        appianSamlPortalSessionAuthenticationStrategy);
  }

  @Bean
  public FormLoginFilter formLoginFilter() {
    // Also handed to the CSRF filter in WebAuthenticationSpringConfig.
    return new FormLoginFilter();
  }

  /** Form sign-in: a POST of username and password to {@link SecurityConstants#AUTH_PATH}. */
  @Bean
  public UsernamePasswordAuthenticationFilter formSignInFilter(AuthenticationManager authenticationManager,
      AppianAuthenticationSuccessHandler appianAuthenticationSuccessHandler,
      AppianAuthenticationFailureHandler appianAuthenticationFailureHandler,
      CompositeSessionAuthenticationStrategy appianSamlPortalSessionAuthenticationStrategy,
      AppianAuthenticationDetailsSource appianAuthenticationDetailsSource,
      AppianPersistentTokenBasedRememberMeServices appianRememberMeServices) {
    UsernamePasswordAuthenticationFilter filter = new UsernamePasswordAuthenticationFilter(authenticationManager);
    // Only requests to this path are treated as sign-in attempts. All others pass through the
    // filter untouched.
    filter.setFilterProcessesUrl(SecurityConstants.AUTH_PATH);
    filter.setAuthenticationSuccessHandler(appianAuthenticationSuccessHandler);
    filter.setAuthenticationFailureHandler(appianAuthenticationFailureHandler);
    filter.setSessionAuthenticationStrategy(appianSamlPortalSessionAuthenticationStrategy);
    filter.setAuthenticationDetailsSource(appianAuthenticationDetailsSource);
    // On success the services are told of the sign-in, so a remember-me cookie can be issued. On
    // failure they are told to drop it.
    filter.setRememberMeServices(appianRememberMeServices);
    // The signed-in context is saved into the HTTP session, where the
    // SecurityContextPersistenceFilter at the head of the chain reads it back on the next request.
    filter.setSecurityContextRepository(new HttpSessionSecurityContextRepository());
    return filter;
  }

  /** Sends a request for a protected page that is not signed in to the sign-in page. */
  @Bean
  public LoginUrlAuthenticationEntryPoint loginUrlAuthenticationEntryPoint() {
    // Used as the default of the delegating entry point in WebAuthenticationSpringConfig, so every
    // request outside the web API paths is redirected here.
    return new LoginUrlAuthenticationEntryPoint(SIGN_IN_PAGE);
  }

  @Bean
  public FilterChainProxy springSecurityFilterChain(
      CsrfChannelProcessingFilter csrfChannelProcessingFilter,
      MobileClientValidationFilter mobileClientValidationFilter,
      BasicAuthenticationFilter basicAuthenticationFilter,
      UserActivityFilter userActivityFilter,
      ForceSetPasswordFilter forceSetPasswordFilter,
      LogoutFilter logoutFilter,
      @Qualifier("formSignInFilter") UsernamePasswordAuthenticationFilter formSignInFilter,
      AuthenticationManager authenticationManager,
      AppianPersistentTokenBasedRememberMeServices appianRememberMeServices,
      CompositeFilter postRememberMeFilter,
      RequestCache requestCache,
      DelegatingAuthenticationEntryPoint appianAuthenticationEntryPoint,
      MfaVerificationCodeFilter mfaVerificationCodeFilter,
      SsoRedirectFilter ssoRedirectFilter) {

    // The manager checks its mappings in the order they were added and uses the first that
    // matches.
    RequestMatcherDelegatingAuthorizationManager.Builder access = RequestMatcherDelegatingAuthorizationManager.builder();
    for (String openPath : OPEN_PATHS) {
      // These are exact Ant paths: "/cors" does not match "/cors/x", which is why "/cors/wc" is
      // listed on its own. A matching request is granted even when anonymous.
      access.add(new AntPathRequestMatcher(openPath), (authentication, context) -> new AuthorizationDecision(true));
    }
    // Must come last, as the catch-all. For example, GET /suite matches no open path, so an
    // anonymous token is refused. The resulting exception reaches ExceptionTranslationFilter,
    // which saves the request and calls the entry point.
    access.add(AnyRequestMatcher.INSTANCE, AuthenticatedAuthorizationManager.authenticated());

    // The order matters. The persistence filter must stay at index 0, because the basic chain
    // replaces index 0. Logout runs before the form and basic sign-ins, and those run before the
    // remember-me filter, which acts only when no authentication is present yet.
    // ExceptionTranslationFilter must sit before AuthorizationFilter to catch its exceptions. The
    // MFA filter sees only requests that authorization let through.
    List<Filter> filters = Arrays.asList(
        new SecurityContextPersistenceFilter(new HttpSessionSecurityContextRepository()),
        mobileClientValidationFilter,
        csrfChannelProcessingFilter,
        logoutFilter,
        formSignInFilter,
        basicAuthenticationFilter,
        new RequestCacheAwareFilter(requestCache),
        new RememberMeAuthenticationFilter(authenticationManager, appianRememberMeServices),
        postRememberMeFilter,
        userActivityFilter,
        forceSetPasswordFilter,
        new ExceptionTranslationFilter(appianAuthenticationEntryPoint, requestCache),
        new AuthorizationFilter(access.build()),
        mfaVerificationCodeFilter);
    // The identity provider's logout messages reach SamlLogoutServlet without a sign-in: the SAML
    // filter would otherwise answer them with a new sign-in request.
    DefaultSecurityFilterChain samlLogout = new DefaultSecurityFilterChain(
        new AntPathRequestMatcher(SamlLogoutServlet.SAML_LOGOUT_CONSUMER_ENDPOINT),
        new SecurityContextPersistenceFilter(new HttpSessionSecurityContextRepository()));
    // The legacy SSO admin pages: the same filters, then the redirect to the unified SSO page.
    List<Filter> legacySsoFilters = new ArrayList<>(filters);
    // The list above is a fixed-size Arrays.asList, so it is copied into an ArrayList before
    // adding. The SSO redirect thus runs after authorization, only for requests that are already
    // allowed.
    legacySsoFilters.add(ssoRedirectFilter);
    List<RequestMatcher> legacySsoPaths = new ArrayList<>();
    // Each key of the legacy map becomes an exact path matcher. The map needs at least one key,
    // because OrRequestMatcher rejects an empty list.
    SsoCommon.getLegacySsoUrlQueryParamMap().keySet().forEach(path -> legacySsoPaths.add(new AntPathRequestMatcher(path)));
    // A request with HTTP basic credentials signs in for itself alone: no session keeps its sign-in.
    List<Filter> basicFilters = new ArrayList<>(filters);
    // NullSecurityContextRepository neither loads nor saves a context. A request carrying an
    // Authorization header therefore also ignores any sign-in its session already holds.
    basicFilters.set(0, new SecurityContextPersistenceFilter(new NullSecurityContextRepository()));
    // The first matching chain wins, so the order matters. A legacy SSO path sent with basic
    // credentials still gets the session-based legacy chain, not the basic one. For example,
    // "Authorization: Basic …" on /suite falls to the third chain, and a request with no such
    // header to /suite falls to the last.
    return new FilterChainProxy(Arrays.<SecurityFilterChain>asList(
        samlLogout,
        new DefaultSecurityFilterChain(new OrRequestMatcher(legacySsoPaths), legacySsoFilters),
        new DefaultSecurityFilterChain(new RequestHeaderRequestMatcher(HttpHeaders.AUTHORIZATION), basicFilters),
        new DefaultSecurityFilterChain(AnyRequestMatcher.INSTANCE, filters)));
  }
}
