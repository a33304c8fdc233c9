/*
 * Handles a failed sign-in: it logs the failure, stores a localized error message in the session
 * for the login page, and redirects. A TerminateAuthenticationChainException is unwrapped first,
 * so both the log level and the message follow its cause. The redirect target is the request saved
 * in the session before sign-in. If there is none, the target depends on whether SAML is enabled.
 */
package com.torneno.security.auth;

import com.torneno.common.struts.MessagingUtil;
import com.torneno.security.auth.session.SessionLimitException;
import com.torneno.suite.cfg.SamlConfiguration;
import com.torneno.suiteapi.common.spring.security.TemporaryCredentialsExpiredException;
import com.torneno.suiteapi.security.auth.TerminateAuthenticationChainException;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.savedrequest.HttpSessionRequestCache;
import org.springframework.security.web.savedrequest.SavedRequest;

public class AppianAuthenticationFailureHandler implements AuthenticationFailureHandler {
  
  /**
   * Default failure target when SAML is enabled.
   */
  protected static final String LOGIN_JSP_URL = "/portal/login.jsp";

  private static final Logger LOG = Logger.getLogger(AppianAuthenticationFailureHandler.class);

  private static final String MSG_BUNDLE_KEY = "ap-app-i18n";

  private final RedirectStrategy redirectStrategy;
  
  private SamlConfiguration samlConfig;
  
  public AppianAuthenticationFailureHandler(RedirectStrategy redirectStrategy, SamlConfiguration samlConfig) {
    this.redirectStrategy = redirectStrategy;
    this.samlConfig = samlConfig;
    
  }

  @Override
  public void onAuthenticationFailure(final HttpServletRequest request, final HttpServletResponse response,
          final AuthenticationException exception) throws IOException, ServletException {

    // Unwrap a TerminateAuthenticationChainException, since we want to log/set an error message for the
    // underlying auth exception
    final AuthenticationException exceptionCause = (exception instanceof TerminateAuthenticationChainException) ? ((TerminateAuthenticationChainException) exception).getCause() : exception;
    // The message is read from the outer exception, not from the unwrapped cause, and is logged as
    // the username.
    final String usernameMessage = exception.getMessage() == null? "" : " username=" + exception.getMessage();

    // Expected user errors (bad credentials, a locked account, an expired temporary password) log
    // at info. Anything else, including a session-limit failure, logs at error.
    if (!(exceptionCause instanceof BadCredentialsException) && !(exceptionCause instanceof LockedException) &&
        !(exceptionCause instanceof TemporaryCredentialsExpiredException)) {
      LOG.error("Authentication failed." + usernameMessage, exception);
    } else if (LOG.isInfoEnabled()) {
      LOG.info("Authentication failed." + usernameMessage, exception);
    }

    // Pick the error message shown to the user based on the underlying exception.
    final String errorKey;
    if (exceptionCause instanceof BadCredentialsException) {
      errorKey = "error.login.invalidCredentials";

    } else if (exceptionCause instanceof LockedException) {
      errorKey = "error.login.lockedAccount";

    } else if (exceptionCause instanceof TemporaryCredentialsExpiredException) {
      errorKey = "error.login.tempPasswordExpired";

    } else if (exceptionCause instanceof SessionLimitException) {
      errorKey = "error.login.maxSessionLimit";

    } else { 
      // all other exceptions
      errorKey = "error.login.invalidCredentials";
    }
    // Stored in the session rather than the request, so the message survives the redirect.
    // getSession creates a session if none exists.
    ActionError error = new ActionError(errorKey);
    MessagingUtil.addError(request.getSession(), error, MSG_BUNDLE_KEY);
    // Reading a saved request only consults the session. The GET-only subclass differs from this
    // default cache only in which requests it saves.
    HttpSessionRequestCache httpSessionRequestCache = new HttpSessionRequestCache();
    String targetUrl = getTargetUrl(request, response, httpSessionRequestCache);

    LOG.debug("Redirecting to cached request URL: " + targetUrl);
    redirectStrategy.sendRedirect(request, response, targetUrl);
  }
  
  @VisibleForTesting
  String getTargetUrl(HttpServletRequest request, HttpServletResponse response, HttpSessionRequestCache httpSessionRequestCache) {
    // For example, a saved request yields its own redirect URL. With none saved, SAML on gives
    // /portal/login.jsp and SAML off gives /.
    SavedRequest savedRequest = httpSessionRequestCache.getRequest(request, response);
    return Objects.isNull(savedRequest) ? getDefaultUrl() : savedRequest.getRedirectUrl();
  }
  
  private String getDefaultUrl() {
    if (samlConfig.isEnabled()) {
      return LOGIN_JSP_URL;
    } else {
      return "/";
    }
  }

}
