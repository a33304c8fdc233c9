package com.torneno.security.csrf;

import com.torneno.common.net.URI;
import com.torneno.suite.Constants;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.io.Serializable;
import java.net.URISyntaxException;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Manages CSRF tokens for the current session. Generates a new CSRF tokens at session creation,
 * validates the token, and does the necessary work to reset tokens.
 */
public class CsrfTokenManager implements Serializable {
  private static final Logger LOG = Logger.getLogger(CsrfTokenManager.class);

  private static final String CSRF_TOKEN_MANAGER_SESSION_KEY = "CsrfTokenManager.session.token";
  private final CsrfToken token;
  private final CsrfToken multipartToken;

  /**
   * Initializes a CSRF token manager for the given session object.
   * The regular and multipart tokens are generated instantly.
   * 
   * @param session current session to create token manager attribute in.
   */
  private CsrfTokenManager(HttpSession session) {
    token = new CsrfToken(UUID.randomUUID().toString());
    multipartToken = new CsrfToken(UUID.randomUUID().toString());
  }

  /**
   * Retrieves the {@link CsrfTokenManager} for the current session. If one does not exists, creates one.
   * 
   * @param session to retrieve the token manager for.
   * @return a CSRF token manager for the current session.
   * @throws NullPointerException if there is no session.
   */
  public static CsrfTokenManager get(HttpSession session) {
    if (session == null) {
      // Sessionless apps cannot create a token manager. We handle this outside of this method.
      throw new NullPointerException("There is no session available, and thus cannot create a token manager.");
    }
    CsrfTokenManager tokenManager = (CsrfTokenManager) session.getAttribute(CSRF_TOKEN_MANAGER_SESSION_KEY);
    if (tokenManager == null) {
      // Create session token if one is not there
      tokenManager = new CsrfTokenManager(session);
      session.setAttribute(CSRF_TOKEN_MANAGER_SESSION_KEY, tokenManager);
    }

    return tokenManager;
  }

  /**
   * Replaces the CSRF tokens for the given session.
   * 
   * @param session current session to create token manager attribute in.
   */
  public static void resetTokens(HttpSession session) {
    if (session == null) {
      throw new NullPointerException("There is no session available, and thus cannot create a token manager.");
    }
    CsrfTokenManager tokenManager = new CsrfTokenManager(session);
    session.setAttribute(CSRF_TOKEN_MANAGER_SESSION_KEY, tokenManager);
  }

  /**
   * Sends the given CSRF token to the client, both as a cookie and as a response header.
   * 
   * @param request the current HTTP servlet request.
   * @param response the current HTTP servlet response.
   * @param cookieName Name of the cookie and header to be placed with the CSRF token.
   * @param csrfToken The token value.
   */
  public static void storeCsrfTokenInResponse(HttpServletRequest request, HttpServletResponse response, String cookieName, String csrfToken) {

    Cookie tokenCookie = new Cookie(cookieName, csrfToken);
    tokenCookie.setPath(request.getContextPath());
    tokenCookie.setMaxAge(-1); // seconds
    // Only send the cookie over HTTPS when the configured scheme is secure.
    tokenCookie.setSecure(ConfigurationFactory.getConfiguration(SuiteConfiguration.class).isSchemeSecure());
    response.addCookie(tokenCookie);
    // In addition to setting the token in a cookie, set it in the response headers
    response.addHeader(cookieName, csrfToken);
  }

  /**
   * Returns the CSRF token held by this manager for the current request.
   *
   * @return the current CSRF token.
   */
  public CsrfToken generateToken(HttpServletRequest request) {
    if (LOG.isDebugEnabled()) {
      LOG.debug(new StringBuilder()
              .append("Generating CSRF token for request [URI=")
              .append(request.getRequestURI())
              .append(",method=").append(request.getMethod())
              .append(",content-type=").append(request.getContentType())
              .append("]")
              .toString());
    }

    return token;
  }

  /**
   * Returns the CSRF multipart token held by this manager for the current request.
   *
   * @return the current CSRF multipart token.
   */
  public CsrfToken generateMultipartToken(HttpServletRequest request) {
    if (LOG.isDebugEnabled()) {
      LOG.debug(new StringBuilder()
              .append("Generating CSRF multipart-token for request [URI=")
              .append(request.getRequestURI())
              .append(",method=").append(request.getMethod())
              .append(",content-type=").append(request.getContentType())
              .append("]")
              .toString());
    }

    return multipartToken;
  }

  /**
   * Given the current request, validates a CSRF token. Should be called after {@link #generateToken(HttpServletRequest)} has been called at least
   * once to store a CsrfToken in the manager corresponding to the current session.
   *
   * @param request the current HTTP servlet request.
   * @return true if the request has a valid CSRF token.
   */
  public boolean isValid(final HttpServletRequest request) {
    // Web API requests are not checked for CSRF tokens
    boolean isWebApiEndpoint = isWebApiEndpoint(request.getRequestURI());
    if (isWebApiEndpoint) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(new StringBuilder()
          .append("Skipping CSRF token check because request is to Web API endpoint for request [URI=")
          .append(request.getRequestURI())
          .append(",method=").append(request.getMethod())
          .append(",content-type=").append(request.getContentType())
          .append("]")
          .toString());
      }

      return true;
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug(new StringBuilder()
        .append("Checking CSRF token for request [URI=")
        .append(request.getRequestURI())
        .append(",method=").append(request.getMethod())
        .append(",content-type=").append(request.getContentType())
        .append("]")
        .toString());
    }

    String requestToken = request.getParameter(CsrfConstants.CSRF_TOKEN_REQUEST_KEY);
    if (!token.equals(requestToken)) {
      // Try to get the CSRF token from headers in case this is an AJAX request
      requestToken = request.getHeader(CsrfConstants.CSRF_TOKEN_REQUEST_KEY);
      if (!token.equals(requestToken)) {
        LOG.warn("There is no valid CSRF token in this request [URI=" + request.getRequestURI() + "]");
        return false;
      }
    }

    return true;
  }

  /**
   * Given the current request, validates a CSRF multipart token. Should be called after
   * {@link #generateMultipartToken(HttpServletRequest)} has been called at least
   * once to store a CsrfToken in the manager corresponding to the current session.
   *
   * @param request the current HTTP servlet request.
   * @return true if the request has a valid CSRF multipart token.
   */
  public boolean isValidMultipart(final HttpServletRequest request) {
    // Web API requests are not checked for CSRF tokens
    boolean isWebApiEndpoint = isWebApiEndpoint(request.getRequestURI());
    if (isWebApiEndpoint) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(new StringBuilder()
                .append("Skipping CSRF token check because request is to Web API endpoint for request [URI=")
                .append(request.getRequestURI())
                .append(",method=").append(request.getMethod())
                .append(",content-type=").append(request.getContentType())
                .append("]")
                .toString());
      }

      return true;
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug(new StringBuilder()
        .append("Checking CSRF multipart-token for request [URI=")
        .append(request.getRequestURI())
        .append(",method=").append(request.getMethod())
        .append(",content-type=").append(request.getContentType())
        .append("]")
        .toString());
    }

    String requestToken = request.getParameter(CsrfConstants.CSRF_TOKEN_MULTIPART_REQUEST_KEY);
    if (!multipartToken.equals(requestToken)) {
      LOG.warn("There is no valid CSRF token in this request [URI=" + request.getRequestURI() + "]");
      return false;
    }

    return true;
  }

  private boolean isWebApiEndpoint(final String requestURI) {
    try {
      URI requestUri = new URI(requestURI);
      String requestUriPath = requestUri.getPath();

      if (!requestUriPath.startsWith("/" + Constants.APPLICATION_CONTEXT + "/webapi/")) {
        return false;
      }
      return true;
    } catch (URISyntaxException e) {
      // we can't check if it's an API endpoint, so treat it as a regular request
      if (LOG.isDebugEnabled()) {
        LOG.debug(e);
      }
      return false;
    }
  }

  /**
   * Returns true if the given request is a login request which contains a valid login token. Because
   * logins are done over form POST, they aren't protected against CSRF attacks by default,
   * so we need special logic to account for them.
   *
   * @param request current request to check tokens for
   * @return true if the request has a valid login token pre-auth which authorizes it to log in.
   */
  public static boolean loginTokensMatch(final HttpServletRequest request) {
    String requestToken = request.getParameter(CsrfConstants.CSRF_TOKEN_REQUEST_KEY);

    // tokens can't be null
    if (requestToken == null) {
      return false;
    }

    Cookie[] cookies = request.getCookies();
    // a request without cookies cannot carry the login token cookie
    if (cookies == null) {
      return false;
    }

    // compare the two tokens and make sure they match
    for (Cookie oneCookie : cookies) {
      if (oneCookie.getName().equals(CsrfConstants.CSRF_TOKEN_COOKIE)) {
        return requestToken.equals(oneCookie.getValue());
      }
    }

    return false;
  }
}
