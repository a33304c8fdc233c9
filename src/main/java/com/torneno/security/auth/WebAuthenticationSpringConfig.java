package com.torneno.security.auth;

import com.torneno.security.MultipartRequestMatcher;
import com.torneno.security.auth.activity.UserActivityFilter;
import com.torneno.security.auth.activity.UserActivityService;
import com.torneno.security.auth.session.AppianConcurrentSessionControlStrategy;
import com.torneno.security.csrf.CsrfChannelProcessingFilter;
import com.torneno.security.csrf.FormLoginFilter;
import com.torneno.suite.cfg.SamlConfiguration;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.authentication.DelegatingAuthenticationEntryPoint;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * The web sign-in pieces around the form sign-in of {@link BaseAuthenticationSpringConfig}: HTTP basic
 * for web APIs, the CSRF check, the concurrent-session limit, user activity, the mobile and
 * set-password gates, and the sign-in audit.
 */
@Configuration
public class WebAuthenticationSpringConfig {

  /** Web API paths (under the context path), answered with a JSON error instead of the sign-in page. */
  public static final String WEB_API_PATHS = "/webapi/**";

  @Bean
  public HttpBasicAuthenticationEntryPoint httpBasicAuthenticationEntryPoint() {
    return new HttpBasicAuthenticationEntryPoint();
  }

  @Bean
  public AppianWebApiSessionAuthenticationStrategy appianWebApiSessionAuthenticationStrategy(
      AppianAuthenticationEventPublisher appianAuthenticationEventPublisher) {
    return new AppianWebApiSessionAuthenticationStrategy(appianAuthenticationEventPublisher);
  }

  /**
   * HTTP basic sign-in of any request that carries basic credentials; a failure answers through the
   * JSON entry point, a success runs the web API session strategy (active user, sign-in event).
   */
  @Bean
  public BasicAuthenticationFilter basicAuthenticationFilter(AuthenticationManager authenticationManager,
      HttpBasicAuthenticationEntryPoint httpBasicAuthenticationEntryPoint,
      AppianWebApiSessionAuthenticationStrategy appianWebApiSessionAuthenticationStrategy) {
    BasicAuthenticationFilter filter = new BasicAuthenticationFilter(authenticationManager,
        httpBasicAuthenticationEntryPoint) {
      @Override
      protected void onSuccessfulAuthentication(HttpServletRequest request, HttpServletResponse response,
          Authentication authResult) throws IOException {
        appianWebApiSessionAuthenticationStrategy.onAuthentication(authResult, request, response);
      }
    };
    filter.setAuthenticationDetailsSource(new AppianAuthenticationDetailsSource(LoginEntryPoint.WEB_API));
    return filter;
  }

  /** Web API requests that are not signed in get the JSON 401; other pages send to the sign-in page. */
  @Bean
  public DelegatingAuthenticationEntryPoint appianAuthenticationEntryPoint(
      HttpBasicAuthenticationEntryPoint httpBasicAuthenticationEntryPoint,
      LoginUrlAuthenticationEntryPoint loginUrlAuthenticationEntryPoint) {
    LinkedHashMap<RequestMatcher, AuthenticationEntryPoint> entryPoints = new LinkedHashMap<>();
    entryPoints.put(new AntPathRequestMatcher(WEB_API_PATHS), httpBasicAuthenticationEntryPoint);
    DelegatingAuthenticationEntryPoint entryPoint = new DelegatingAuthenticationEntryPoint(entryPoints);
    entryPoint.setDefaultEntryPoint(loginUrlAuthenticationEntryPoint);
    return entryPoint;
  }

  /**
   * CSRF check of requests that change state: a multipart POST needs the multipart token, any other
   * POST, PUT, PATCH or DELETE the session token (the sign-in POST: the sign-in page's token).
   */
  @Bean
  public CsrfChannelProcessingFilter csrfChannelProcessingFilter(SamlConfiguration samlConfig,
      FormLoginFilter formLoginFilter) {
    LinkedHashMap<RequestMatcher, Collection<ConfigAttribute>> channels = new LinkedHashMap<>();
    channels.put(new MultipartRequestMatcher(), SecurityConfig.createList("REQUIRES_CSRF_MULTIPART_CHANNEL"));
    for (String method : new String[] {"POST", "PUT", "PATCH", "DELETE"}) {
      channels.put(new AntPathRequestMatcher("/**", method), SecurityConfig.createList("REQUIRES_CSRF_CHANNEL"));
    }
    return new CsrfChannelProcessingFilter(channels, samlConfig, formLoginFilter);
  }

  @Bean
  public AppianConcurrentSessionControlStrategy appianConcurrentSessionControlStrategy(
      UserActivityService userActivityService, AppianAuthenticationEventPublisher appianAuthenticationEventPublisher) {
    return new AppianConcurrentSessionControlStrategy(userActivityService, appianAuthenticationEventPublisher);
  }

  /** A bean, so that it also hears of ended sessions (HttpSessionEventPublisher). */
  @Bean
  public UserActivityFilter userActivityFilter(UserActivityService userActivityService) {
    return new UserActivityFilter(userActivityService);
  }

  @Bean
  public MobileClientValidationFilter mobileClientValidationFilter(
      HttpBasicAuthenticationEntryPoint httpBasicAuthenticationEntryPoint) {
    return new MobileClientValidationFilter(httpBasicAuthenticationEntryPoint);
  }

  @Bean
  public ForceSetPasswordFilter forceSetPasswordFilter() {
    return new ForceSetPasswordFilter();
  }

  @Bean
  public AuthenticationEventLoggerListener authenticationEventLoggerListener() {
    return new AuthenticationEventLoggerListener();
  }

  /** Sign-in by POST only. */
  @Bean
  public static BeanPostProcessorForPortalAuth beanPostProcessorForPortalAuth() {
    BeanPostProcessorForPortalAuth postProcessor = new BeanPostProcessorForPortalAuth();
    postProcessor.setAllowPostOnlyForAuthentication(true);
    return postProcessor;
  }
}
