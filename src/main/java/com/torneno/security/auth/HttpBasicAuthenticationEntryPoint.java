/*
 * Turns a failed authentication into an error response. commence picks an HTTP status and a
 * localized error code from the exception type, then writes the error as JSON with the request URI
 * as the resource. It adds a Basic WWW-Authenticate challenge only for requests outside the web
 * API path that did not ask to suppress it. The realm comes from the portal application name or
 * from a string the caller supplies. The web API prefix is built once from the suite context path
 * when the object is constructed.
 */
package com.torneno.security.auth;

import com.torneno.ap2.PortalApplicationConfiguration;
import com.torneno.common.I18nUtils;
import com.torneno.common.webapi.WebApiErrorBuilder;
import com.torneno.common.webapi.WebApiErrorFormatter;
import com.torneno.common.webapi.WebApiErrorJsonFormatter;
import com.torneno.exceptions.ErrorCodeHolder;
import com.torneno.i18n.LocaleUtils;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.spring.security.TemporaryCredentialsExpiredException;
import com.torneno.suiteapi.common.spring.security.TemporaryPasswordException;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

/**
 * AuthenticationEntryPoint implementation that sends a HTTP Error Status 401 (UNAUTHORIZED)
 * or, for exceptions carrying an error code, a HTTP Error Status 409 (CONFLICT).
 * The response body contains a JSON string describing the underlying exception.
 * <p>
 * If the request URI is outside /webapi and the client has not asked to suppress it,
 * the entry point also sends a <code>WWW-Authenticate</code> header back to the client.
 * The WWW-Authenticate header causes the browser to prompt for login credentials.
 * By default the realm name is the application name from the PortalApplicationConfiguration.
 *
 * See also BasicAuthenticationEntryPoint
 *
 */
public class HttpBasicAuthenticationEntryPoint implements AuthenticationEntryPoint {
  private static final Logger LOG = Logger.getLogger(HttpBasicAuthenticationEntryPoint.class);

  protected static final String HDR_WWW_AUTHENTICATE = "WWW-Authenticate";
  private static final String WEBAPI_CONTEXT_PATH = "webapi";
  protected static final String BASIC_REALM_FORMAT = "Basic realm=\"%s\"";

  /**
   * Computed once at construction, so this instance never sees a later change to the configured
   * context path; for a context path of "suite" the value is "/suite/webapi".
   */
  private final String fullWebapiURI;
  private String realmName;

  public HttpBasicAuthenticationEntryPoint() {
    fullWebapiURI = buildWebApiURI();
    final PortalApplicationConfiguration portalAppConfig = ConfigurationFactory
        .getConfiguration(PortalApplicationConfiguration.class);
    // The application name is read inside SpringSecurityContextHelper.runAsAdmin, and the
    // Callable's return value becomes the realm.
    realmName = SpringSecurityContextHelper.runAsAdmin(new Callable<String>() {
      @Override
      public String call() {
        return portalAppConfig.getAppname();
      }
    });
  }

  public HttpBasicAuthenticationEntryPoint(String realmName) {
    this.realmName = realmName;
    fullWebapiURI = buildWebApiURI();
  }

  @Override
  public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException)
      throws IOException, ServletException {

    // The query string is appended so the error resource and the debug log show the full request,
    // for example /suite/portal/x?a=1; the web API prefix test at the end also runs on this
    // combined string.
    String reqUri = request.getRequestURI().toString();
    String queryString = request.getQueryString();
    if (queryString != null) {
      reqUri += "?" + queryString;
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("Request not authenticated successfully. requestUri=" + reqUri, authException);
    }

    Locale locale = getLocale(request);
    int status = HttpServletResponse.SC_UNAUTHORIZED;
    WebApiErrorBuilder builder;
    // Branches are tested in order and the first match wins, so an exception that implements
    // ErrorCodeHolder gets 409 with its own code and arguments even if it is also one of the later
    // types; every other case keeps 401.
    if (authException instanceof ErrorCodeHolder) {
      status = HttpServletResponse.SC_CONFLICT;
      ErrorCodeHolder errorCodeHolder = (ErrorCodeHolder) authException;
      builder = new WebApiErrorBuilder(errorCodeHolder.getErrorCode(), locale, errorCodeHolder.getErrorCodeArguments(locale));
    }
    else if (authException instanceof LockedException) {
      builder = new WebApiErrorBuilder(ErrorCode.WEB_API_LOCKED_ACCOUNT_ERROR, locale);
    }
    else if (authException instanceof TemporaryCredentialsExpiredException) {
      builder = new WebApiErrorBuilder(ErrorCode.WEB_API_TEMPORARY_PASSWORD_EXPIRED_ERROR, locale);
    }
    else if (authException instanceof BadCredentialsException) {
      builder = new WebApiErrorBuilder(ErrorCode.WEB_API_BAD_CREDENTIALS_ERROR, locale);
    }
    else if (authException instanceof TemporaryPasswordException) {
      builder = new WebApiErrorBuilder(ErrorCode.WEB_API_TEMPORARY_PASSWORD_ERROR, locale);
    }
    else if (authException instanceof CredentialsExpiredException) {
      builder = new WebApiErrorBuilder(ErrorCode.WEB_API_CREDENTIALS_EXPIRED_ERROR, locale);
    }
    else {
      // Any authentication failure not matched above gets the generic authentication error code.
      builder = new WebApiErrorBuilder(ErrorCode.WEB_API_AUTHENTICATION_ERROR, locale);
    }

    WebApiErrorFormatter formatter = new WebApiErrorJsonFormatter();
    builder.setResource(reqUri)
        .setWebApiErrorFormatter(formatter);
    response.setStatus(status);
    response.setContentType(formatter.getContentType());
    response.getWriter().write(builder.build());

    // The challenge is sent only when there is no suppression header and the URI does not start
    // with the web API prefix, so /suite/webapi/... callers get the JSON without a browser login
    // prompt, while /suite/portal/... also gets Basic realm="<realm>".
    if (!isSuppressWwwAuthenticate(request) && !reqUri.startsWith(fullWebapiURI)) {
      response.addHeader(HDR_WWW_AUTHENTICATE, String.format(BASIC_REALM_FORMAT, realmName));
    }
  }

  /**
   * Whether the client asked, via a request header, not to receive the WWW-Authenticate header.
   */
  protected boolean isSuppressWwwAuthenticate(HttpServletRequest request) {
    // parseBoolean yields true only for the text "true" in any letter case; a missing header gives
    // null and therefore false.
    return Boolean.parseBoolean(request.getHeader("x-appian-suppress-www-authenticate"));
  }

  public String getRealmName() {
    return realmName;
  }

  public void setRealmName(String realmName) {
    this.realmName = realmName;
  }

  private Locale getLocale(HttpServletRequest request) {
    // The locale parsed from the request headers is passed through I18nUtils.getPrimaryIfInvalid
    // before it is used for the error message.
    return I18nUtils.getPrimaryIfInvalid(LocaleUtils.getLocaleFromHeader(request));
  }

  protected static String buildWebApiURI() {
    SuiteConfiguration suiteConfiguration = ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
    return new StringBuilder()
      .append("/")
      .append(suiteConfiguration.getContextPath())
      .append("/")
      .append(WEBAPI_CONTEXT_PATH)
      .toString();
  }
}
