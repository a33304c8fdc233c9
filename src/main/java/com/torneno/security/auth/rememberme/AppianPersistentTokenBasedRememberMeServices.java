package com.torneno.security.auth.rememberme;

import com.torneno.security.auth.session.SessionLimitException;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.security.auth.AppianUserDetails;
import com.google.common.annotations.VisibleForTesting;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.web.authentication.rememberme.InvalidCookieException;
import org.springframework.security.web.authentication.rememberme.PersistentRememberMeToken;
import org.springframework.security.web.authentication.rememberme.PersistentTokenBasedRememberMeServices;
import org.springframework.security.web.authentication.rememberme.RememberMeAuthenticationException;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;

/**
 * Extension to {@code PersistentTokenBasedRememberMeServices} to allow
 * authentication to be based on (and managed with) a stored series
 * identifier and token. Store a cookie in the browser with these values
 * so users can be re-authenticated automatically using the {@code RememberMeAuthenticationFilter}.
 */
public class AppianPersistentTokenBasedRememberMeServices extends PersistentTokenBasedRememberMeServices {
  public static final String REMEMBER_ME_COOKIE_NAME = "SPRING_SECURITY_REMEMBER_ME_COOKIE";
  public static final String REMEMBER_ME_PARAMETER = "_spring_security_remember_me";

  /**
   * The request attribute is checked against COOKIE_THEFT_RETRY_KEY. When it equals "retry",
   * cancelCookie leaves both the stored token and the cookie in place.
   */
  static final String COOKIE_THEFT_ATTRIBUTE = "cookieTheftAttribute";
  static final String COOKIE_THEFT_RETRY_KEY = "retry";
  static final String COOKIE_THEFT_KEY = "cookieTheft";

  /**
   * 10 seconds, which is 10,000 ms.
   */
  static final long REDIRECT_WINDOW_IN_MILLIS = TimeUnit.SECONDS.toMillis(10);

  private final RememberMeSettings settings;
  private final RememberMeScsHandler rememberMeScsHandler;
  private final SessionAuthenticationStrategy sessionAuthenticationStrategy;
  private AppianPersistentTokenRepository tokenRepository;
  RememberMeTokenValidator rememberMeTokenValidator;

  private static final Logger LOG = Logger.getLogger(AppianPersistentTokenBasedRememberMeServices.class);

  // Track if the user authentication was performed using the Appian Internal provider on this thread.
  // Value is only valid to read in between the start of onLoginSuccess/processAutoLoginCookie and
  // the end of createSuccessfulAuthentication.
  static final ThreadLocal<Boolean> localAuth = new ThreadLocal<Boolean>() {
    @Override
    protected Boolean initialValue() {
      return false;
    }
  };

  public AppianPersistentTokenBasedRememberMeServices(
          final RememberMeSettings settings,
          final UserDetailsService userDetailsService,
          final AppianPersistentTokenRepository persistentTokenRepository,
          final RememberMeTokenValidator rememberMeTokenValidator,
          final RememberMeScsHandler rememberMeScsHandler,
          final AuthenticationDetailsSource detailsSrc,
          final SessionAuthenticationStrategy sessionAuthenticationStrategy) {
    // The settings key becomes the remember-me key. RememberMeAuthenticationProvider is built from
    // the same settings bean, and the two keys must match for remember-me authentications to be
    // accepted.
    super(settings.getKey(), userDetailsService, persistentTokenRepository);
    this.tokenRepository = persistentTokenRepository;
    this.rememberMeTokenValidator = rememberMeTokenValidator;
    this.settings = settings;
    this.rememberMeScsHandler = rememberMeScsHandler;
    this.sessionAuthenticationStrategy = sessionAuthenticationStrategy;
    setAuthenticationDetailsSource(detailsSrc);

    // Make the "Remember Me" cookie secure whenever the configured scheme is secure.
    setUseSecureCookie(ConfigurationFactory.getConfiguration(SuiteConfiguration.class).isSchemeSecure());
    setCookieName(REMEMBER_ME_COOKIE_NAME);
    setParameter(REMEMBER_ME_PARAMETER);
  }

  /**
   * Called after successful authentication to ensure the SCS token
   * is also saved as a cookie.
   */
  @Override
  protected void onLoginSuccess(
          final HttpServletRequest request,
          final HttpServletResponse response,
          final Authentication successfulAuthentication) {
    // When disabled, neither the remember-me cookie nor the SCS cookie is written.
    if (!settings.isEnabled()) {
      return;
    }

    AppianUserDetails userDetails = (AppianUserDetails) successfulAuthentication.getPrincipal();
    // System administrators never receive remember-me or SCS cookies, and every such login logs
    // this warning.
    if (userDetails.isSysAdmin()) {
      LOG.warn("Remember-me is disabled for system administrators.");
      return;
    }

    // The flag is set before the parent call and removed in finally. This keeps a pooled request
    // thread from carrying it into a later request, even when the parent throws.
    try {
      localAuth.set(userDetails.isAuthenticatedByAppianInternalProvider());
      super.onLoginSuccess(request, response, successfulAuthentication);
    } finally {
      localAuth.remove();
    }

    // Runs only after the parent has handled the remember-me cookie; the disabled and sysadmin
    // paths above skip it.
    rememberMeScsHandler.addScsTokenCookieToResponse(userDetails, request, response);
  }

  /**
   * Hook into createSuccessfulAuthentication to flag if the authentication was performed
   * using the Appian Internal Provider, as recorded in {@code onLoginSuccess}.
   * @param request Http request
   * @param user AppianUserDetails
   * @return A Spring Authentication object for the user
   */
  @Override
  protected Authentication createSuccessfulAuthentication(HttpServletRequest request, UserDetails user) {
    try {
      Authentication auth = super.createSuccessfulAuthentication(request, user);
      ((AppianUserDetails) user).setAuthenticatedByAppianInternalProvider(localAuth.get());
      return auth;
    } finally {
      // Cleared even when the parent throws, so the value never outlives this call.
      localAuth.remove();
    }
  }

  /**
   * Copy of parent class processAutoLoginCookie, except validation is delegated to the
   * {@code RememberMeTokenValidator}, and createSuccessfulAuthentication is called so the
   * session authentication strategy can be applied.
   * @param cookieTokens The cookie values
   * @param request The request
   * @param response The response
   * @return The user details object for the user found
   */
  @Override
  protected UserDetails processAutoLoginCookie(
      String[] cookieTokens, HttpServletRequest request, HttpServletResponse response) {
    // Unlike onLoginSuccess, which returns quietly, this throws. The parent then treats the cookie
    // as rejected rather than logging the user in.
    if (!settings.isEnabled()) {
      throw new RememberMeAuthenticationException("Remember Me service disabled");
    }

    AppianUserDetails appianUserDetails = processAutoLoginCookie0(cookieTokens, request, response);

    // The SCS key is loaded before the Authentication is built, so the principal already carries
    // it when the session strategy runs.
    rememberMeScsHandler.loadScsTokenFromRequest(appianUserDetails, request);

    // Built here to feed the session strategy. The parent builds its own Authentication from the
    // returned user details through the override, which then sets the local-auth flag and clears it.
    Authentication auth = super.createSuccessfulAuthentication(request, appianUserDetails);
    try {
      sessionAuthenticationStrategy.onAuthentication(auth, request, response);
    } catch (SessionLimitException sle) {
      // Throwing error here will redirect user to login page with the session limit exceeded message
      RememberMeAuthenticationException rememberMeException = new RememberMeAuthenticationException("User is at max session limit");
      // The SessionLimitException is kept as the cause, so logs and handlers can tell a
      // session-limit failure from a bad cookie.
      rememberMeException.initCause(sle);
      throw rememberMeException;
    }

    return appianUserDetails;
  }

  private AppianUserDetails processAutoLoginCookie0(
      String[] cookieTokens, HttpServletRequest request, HttpServletResponse response) {
    // The cookie must hold exactly a series and a token. Anything else throws
    // InvalidCookieException, which the parent treats as an invalid cookie.
    if (cookieTokens.length != 2) {
      throw new InvalidCookieException(
          "Cookie token did not contain 2 tokens, but contained '" + Arrays.asList(cookieTokens) + "'");
    }

    final String presentedSeries = cookieTokens[0];
    final String presentedToken = cookieTokens[1];

    // The token is null for an unknown series. The lines after validate dereference it, so
    // validate must throw in that case. The cast requires the repository to return the Appian
    // token type.
    AppianPersistentRememberMeToken token = (AppianPersistentRememberMeToken) tokenRepository.getTokenForSeries(presentedSeries);

    // Hook into our custom validator to perform validation
    rememberMeTokenValidator.validate(request, presentedSeries, presentedToken, token, getTokenValiditySeconds(), messages);

    // Token also matches, so login is valid. Update the token value, keeping the *same* series number.
    if (logger.isDebugEnabled()) {
      logger.debug("Refreshing persistent login token for user '" + token.getUsername() + "', series '"
          + token.getSeries() + "'");
    }

    // The series is kept while the token value and date are renewed. Each successful cookie login
    // therefore rotates the token, and the previous value stops matching.
    PersistentRememberMeToken newToken = new PersistentRememberMeToken(
        token.getUsername(), token.getSeries(), generateTokenData(), new Date());

    try {
      // The store is updated before the cookie is set. If the update fails, the browser keeps its
      // old cookie, which still matches the unchanged stored token.
      tokenRepository.updateToken(newToken.getSeries(), newToken.getTokenValue(), newToken.getDate());
      setCookie(new String[] { newToken.getSeries(), newToken.getTokenValue() }, getTokenValiditySeconds(), request, response);
    } catch (DataAccessException e) {
      logger.error("Failed to update token: ", e);
      throw new RememberMeAuthenticationException("Autologin failed due to data access problem");
    }

    // The user details service must return AppianUserDetails, or the cast throws.
    return (AppianUserDetails) getUserDetailsService().loadUserByUsername(token.getUsername());
  }

  /**
   * Allows for a SCS token cookie to be removed in addition
   * to deleting the token from the repository and removing the cookie
   * storing the series and token values.
   */
  @Override
  public void logout(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
    if (logger.isDebugEnabled()) {
      logger.debug("Logout of user " + (authentication == null ? "Unknown" : authentication.getName()));
    }

    // A null authentication is allowed here; the SCS handler then receives a null user.
    cancelCookie(request, response);

    AppianUserDetails userDetails = authentication == null ? null : (AppianUserDetails) authentication.getPrincipal();
    rememberMeScsHandler.clearScsTokenCookieFromResponse(userDetails, request, response);
  }

  /**
   * Cancel the cookie, removing the matching token from the database
   * in addition to removing cookie storing the series and token values.
   */
  @Override
  protected void cancelCookie(HttpServletRequest request, HttpServletResponse response) {
    // On a theft retry nothing is deleted or cleared here. Logout still clears the SCS cookie,
    // because that step is separate.
    if (COOKIE_THEFT_RETRY_KEY.equals(request.getAttribute(COOKIE_THEFT_ATTRIBUTE))) {
      logger.debug("Not cancelling cookie due to CookieTheftException");
      return;
    }
    String rememberMeCookie;
    // Parse and delete failures are only logged at debug, so the parent still clears the cookie.
    try {
      rememberMeCookie = extractRememberMeCookie(request);
      if (rememberMeCookie != null) {
        RememberMeCookie rmCookie = new RememberMeCookie(rememberMeCookie);
        tokenRepository.deleteForSeries(rmCookie.getSeries());
      }
    } catch (Exception e) {
      logger.debug("Failed to delete token", e);
    }
    super.cancelCookie(request, response);
  }

  /**
   * Read from the settings on every call instead of the parent's stored validity value.
   */
  public int getTokenValiditySeconds() {
    return settings.getLifespanSec();
  }

  @VisibleForTesting
  public String getRememberMeCookieName() {
    return getCookieName();
  }
}
