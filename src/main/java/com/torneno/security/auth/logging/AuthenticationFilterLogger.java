/*
 * Builds one remember-me and authentication log entry per HTTP request, held as a fixed list of
 * string columns, and writes it through the supplied log4j logger. The intended call order is
 * recordRequestData, startRequestDurationTimer, the request itself, stopRequestDurationTimer,
 * recordResponseData and then log. Request data covers the URL with its query string, the
 * remember-me cookie's series, whether the server still knows that series and token, and the
 * session's user. Response data covers the duration, whether a new remember-me cookie was set, and
 * the status code. Exceptions raised while gathering are stored rather than rethrown and are
 * written as separate error lines before the entry.
 */
package com.torneno.security.auth.logging;

import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.security.auth.rememberme.RememberMeCookie;
import com.torneno.security.auth.rememberme.RememberMeLogCsvLayout.RememberMeLogColumn;
import com.torneno.security.auth.rememberme.RememberMeToken;
import com.torneno.security.auth.rememberme.RememberMeTokenService;
import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.web.authentication.rememberme.InvalidCookieException;

/**
 * This class collects log data and generates a log entry.
 */
public class AuthenticationFilterLogger {

  /**
   * SimpleDateFormat is not thread-safe, so this shared instance is used only while holding a lock
   * on it.
   */
  static final DateFormat FORMATTER = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss SSS z");
  
  /**
   * A Set-Cookie header that starts with this prefix clears the remember-me cookie instead of
   * issuing a new one.
   */
  static final String CLEAR_REMEMBER_ME_COOKIE = "SPRING_SECURITY_REMEMBER_ME_COOKIE=\"\"";
  
  static final String SPRING_SECURITY_CONTEXT = "SPRING_SECURITY_CONTEXT";

  static final String SET_COOKIE_HEADER = "Set-Cookie";

  static final String UNKNOWN_USER = "unknown";

  static final String REQUEST_EXCEPTION_LOG = "Exception thrown collecting logging info from request.";
  static final String RESPONSE_EXCEPTION_LOG = "Exception thrown collecting logging info from response.";
  
  private final Logger log4jLogger;
  
  /**
   * The entry is created with the logger, so its timestamp is the logger's construction time and
   * not the time of log().
   */
  private final AuthenticationLogEntry logEntry = new AuthenticationLogEntry();
  
  private final HttpServletRequest request;
  
  private final HttpServletResponse response;
  
  private final RememberMeTokenService rememberMeTokenService;
  
  private Optional<Exception> requestLoggingException = Optional.absent();
  
  private Optional<Exception> responseLoggingException = Optional.absent();
  
  /**
   * The stopwatch starts unstarted. Its elapsed time is read in recordResponseData.
   */
  private final Stopwatch timer = Stopwatch.createUnstarted();
  
  /**
   * This private class holds the log data for a single entry.
   *
   */
  private final class AuthenticationLogEntry {
  
    /**
     * The list holds ten empty strings, one per column, so set() can write by column index without
     * growing the list. Columns that are never filled stay "". Every RememberMeLogColumn index
     * must be below ten, or set() throws IndexOutOfBoundsException.
     */
    private final List<String> logData = Lists.newArrayList("", "", "","", "", "", "", "", "", "");
    
    public AuthenticationLogEntry() {
      String timestamp;
      synchronized (FORMATTER) {
        timestamp = FORMATTER.format(new Date());
      }
      logData.set(RememberMeLogColumn.TIMESTAMP.getColumnIndex(), timestamp);
    }
    
    public void setUsername(String username) {
      logData.set(RememberMeLogColumn.USERNAME.getColumnIndex(), username);
    }
    
    public void setRememberMeSeries(String series) {
      logData.set(RememberMeLogColumn.REMEMBER_ME_SERIES.getColumnIndex(), series);
    }
    
    public void setUrl(String url) {
      logData.set(RememberMeLogColumn.URL.getColumnIndex(), url);
    }
    
    public void setAuthenticated(boolean isAuthenticated) {
      logData.set(RememberMeLogColumn.IS_AUTHENTICATED_USER.getColumnIndex(), Boolean.toString(isAuthenticated));
    }
    
    public void setSeriesValid(boolean isSeriesValid) {
      logData.set(RememberMeLogColumn.IS_SERIES_VALID.getColumnIndex(), Boolean.toString(isSeriesValid));
    }
    
    public void setTokenValid(boolean isTokenValid) {
      logData.set(RememberMeLogColumn.IS_TOKEN_VALID.getColumnIndex(), Boolean.toString(isTokenValid));
    }
    
    public void setNewTokenIssued(boolean newTokenIssued) {
      logData.set(RememberMeLogColumn.WAS_NEW_TOKEN_ISSUED.getColumnIndex(), Boolean.toString(newTokenIssued));
    }
    
    /**
     * Any uncaught error overrides the response's status. For example, status 200 with an error
     * present is logged as 500.
     */
    public void setResponseStatusCode(int statusCode, Optional<Exception> uncaughtError) {
      String errorMessage = Integer.toString(statusCode); 
      if (uncaughtError.isPresent()) {
        errorMessage =  Integer.toString(HttpStatus.INTERNAL_SERVER_ERROR.value());
      }
      logData.set(RememberMeLogColumn.HTTP_RESPONSE_CODE.getColumnIndex(), errorMessage);
    }
    
    public void setRequestDurationMs(long durationMs) {
      logData.set(RememberMeLogColumn.REQUEST_DURATION.getColumnIndex(), Long.toString(durationMs));
    }
    
    public List<String> getLogData() {
      return logData;
    }
  }
    
  public AuthenticationFilterLogger(Logger log4jLogger, HttpServletRequest request, HttpServletResponse response, RememberMeTokenService rememberMeTokenService) {
    this.log4jLogger = log4jLogger;
    this.request = request;
    this.response = response;
    this.rememberMeTokenService = rememberMeTokenService;
  }
  
  /**
   * Starts the request duration timer. For the best accuracy, invoke this just before the filter chain is invoked.
   */
  public void startRequestDurationTimer() {
    this.timer.start();
  }
  
  /**
   * Retrieves all needed data from the request and writes it to the log entry.
   */
  public void recordRequestData() {
    // The steps run in order, so a failure in one skips the rest. For example, if the remember-me
    // lookup throws, the username and authenticated columns stay empty.
    try {
      gatherRequestUrl();
      gatherRememberMeInfo();
      gatherAuthenticationInfo();
    } catch (Exception e) {
      requestLoggingException = Optional.of(e);
    }
  }
  
  /**
   * Retrieves all needed data from the response and writes it to the log entry.
   * 
   * @param uncaughtError an optional that gets set if an exception gets caught during the request before this method gets executed
   */
  public void recordResponseData(Optional<Exception> uncaughtError) {
    try {
      // On a stopped stopwatch, elapsed gives the time between start and stop. If the timer was
      // never started, it gives 0.
      logEntry.setRequestDurationMs(timer.elapsed(TimeUnit.MILLISECONDS));
      HttpServletResponse httpResponse = response;
      logEntry.setNewTokenIssued(wasNewTokenIssued(httpResponse));
      logEntry.setResponseStatusCode(httpResponse.getStatus(), uncaughtError);
    } catch (Exception e) {
      responseLoggingException = Optional.of(e);
    }
  }
  
  /**
   * Stops the request duration timer
   */
  public void stopRequestDurationTimer() {
    this.timer.stop();
  }
  
  /**
   * Logs any exceptions that were thrown while collecting the data from the request or response, writing those messages to the log 
   * on separate lines and then logs all the data collected from the request + response.
   * It is important to remember that this logging is a best effort and the information returned should be viewed as unreliable.
   */
  public void log() {
    // Only exception messages are written, not stack traces, and each phase gets at most one error
    // line.
    if (requestLoggingException.isPresent()) {
      log4jLogger.error(Lists.newArrayList(REQUEST_EXCEPTION_LOG, requestLoggingException.get().getMessage()));
    }
    if (responseLoggingException.isPresent()) {
      log4jLogger.error(Lists.newArrayList(RESPONSE_EXCEPTION_LOG, responseLoggingException.get().getMessage()));
    }
    log4jLogger.info(logEntry.getLogData());
  }
  
  private void gatherRequestUrl() { 
    // The query string, if any, is appended after '?'. For example, a path /x with query a=1 gives
    // ".../x?a=1".
    StringBuffer urlBuilder = request.getRequestURL();
    
    String query = request.getQueryString();
    if (query != null) {
      urlBuilder.append('?').append(query);
    }
    
    logEntry.setUrl(urlBuilder.toString());
  }
  
  private void gatherRememberMeInfo() {
    // Without a remember-me cookie, the series, series-valid and token-valid columns stay empty.
    Optional<String> springRememberMeCookie = getValueForSpringRememberMeCookie(request.getCookies());
    
    if (springRememberMeCookie.isPresent()) {
      String rememberMeCookieValue = springRememberMeCookie.get();
      Optional<RememberMeCookie> rememberMeCookie = validateAndGetCookie(rememberMeCookieValue);
      gatherSeriesAndTokenInfo(rememberMeCookie);
    } 
  }
  
  private void gatherSeriesAndTokenInfo(Optional<RememberMeCookie> rememberMeCookie) {
    if (rememberMeCookie.isPresent()) {
      logEntry.setRememberMeSeries(rememberMeCookie.get().getSeries());
      
      RememberMeToken rememberMeTokenFromServer = getRememberMeTokenFromServer(rememberMeCookie.get());
      
      gatherValidityOfRememberMeToken(rememberMeCookie.get(), rememberMeTokenFromServer);
    }
  }
  
  private void gatherValidityOfRememberMeToken(RememberMeCookie requestRememberMeCookie, RememberMeToken rememberMeTokenFromServer) {
    // A null lookup means the server has no token for this series. In that case the token-valid
    // column stays empty.
    if (rememberMeTokenFromServer == null) {
      logEntry.setSeriesValid(false);
    } else {
      logEntry.setSeriesValid(true);
      logEntry.setTokenValid(requestRememberMeCookie.getToken().equals(rememberMeTokenFromServer.getToken()));
    }  
  }
  
  /**
   * A cookie that fails to parse gives absent, so no server lookup happens and the validity
   * columns stay empty.
   */
  private Optional<RememberMeCookie> validateAndGetCookie(String cookieValue) {
    Optional<RememberMeCookie> rememberMeCookie;
    try {
      rememberMeCookie = Optional.of(new RememberMeCookie(cookieValue));  
    } catch (InvalidCookieException e) {
      // The cookie value carries the remember-me token, so it is kept out of the log
      String errorMessage = "Invalid Remember Me cookie";
      logEntry.setRememberMeSeries(errorMessage);
      rememberMeCookie = Optional.absent();
    }
    return rememberMeCookie;
  }
  
  private RememberMeToken getRememberMeTokenFromServer (final RememberMeCookie rememberMeCookie) {
    // The token lookup by series runs through SpringSecurityContextHelper.runAsAdmin.
    return SpringSecurityContextHelper.runAsAdmin(new Callable<RememberMeToken>() {
      @Override
      public RememberMeToken call() throws Exception {
        return rememberMeTokenService.getBySeries(rememberMeCookie.getSeries());
      } 
    });
  }
    
  private void gatherAuthenticationInfo() {
    
    // Passing false returns null instead of creating a session when the request has none.
    HttpSession session = request.getSession(false);
    SecurityContext securityContext = null;
    
    if (session != null) {
      securityContext = (SecurityContext) session.getAttribute(SPRING_SECURITY_CONTEXT);
    }
    
    Authentication authentication;
    
    // The username is "unknown" and authenticated is false when there is no session, no stored
    // security context, or a context with no Authentication.
    if (securityContext != null && (authentication = securityContext.getAuthentication()) != null) {
      logEntry.setUsername(authentication.getName());
      logEntry.setAuthenticated(authentication.isAuthenticated());
    }  else {
      logEntry.setUsername(UNKNOWN_USER);
      logEntry.setAuthenticated(false);
    }
  }
  
  /**
   * The cookie array is null when the request carries no cookies. The first cookie with the exact
   * remember-me name wins.
   */
  private Optional<String> getValueForSpringRememberMeCookie(@Nullable Cookie[] cookies) {
    Optional<String> rememberMeCookieValue = Optional.absent();
    if (cookies != null) {
      for (Cookie c : cookies) {
        if (c.getName().equals("SPRING_SECURITY_REMEMBER_ME_COOKIE")) {
          rememberMeCookieValue = Optional.of(c.getValue());
          break;
        }
      }
    }
    return rememberMeCookieValue;
  }
  
  /**
   * Only the first Set-Cookie header for the remember-me cookie decides the result. A clearing
   * header gives false, any other header gives true, and no such header gives false.
   */
  private boolean wasNewTokenIssued(HttpServletResponse response) {
    for (String header : response.getHeaders(SET_COOKIE_HEADER)) {
      if (header.startsWith("SPRING_SECURITY_REMEMBER_ME_COOKIE")) {
        return !header.startsWith(CLEAR_REMEMBER_ME_COOKIE); 
      }
    }
    return false;
  }  
}
