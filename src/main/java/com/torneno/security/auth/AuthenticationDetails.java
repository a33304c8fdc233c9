package com.torneno.security.auth;

import com.google.common.base.Equivalence;
import com.google.common.base.Objects;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.servlet.http.HttpServletRequest;

/**
 * Snapshot of a login request taken at construction. Every field is final except authType.
 */
public class AuthenticationDetails implements Serializable {
  private static final long serialVersionUID = 2806930577714414356L;
  private static final String HDR_USER_AGENT = "User-Agent";
  private static final String OTHER_AUTH_TYPE = "other";

  private final Timestamp timestamp;
  private final LoginEntryPoint entryPoint;
  private final String clientIpAddress; // nullable
  private final String clientUserAgent; // nullable
  private final UserAgent.Client clientType;
  private final String servletPath;
  private final String pathInfo;
  /**
   * Absolute URL of the request, including scheme, host name, port and query string.
   * Built at construction time.
   */
  private final String requestUrl;
  /**
   * Authentication type; defaults to "other".
   */
  private String authType;

  // ------------------------------------------------------------------------------
  // Constructors
  // ------------------------------------------------------------------------------

  public AuthenticationDetails(HttpServletRequest request, LoginEntryPoint entryPoint) {
    // The login time is the moment this object is built.
    this(request, entryPoint, System.currentTimeMillis());
  }

  public AuthenticationDetails(Timestamp timestamp, LoginEntryPoint entryPoint,
      String clientIpAddress, String clientUserAgent) {
    // No request available: servlet path, path info and request URL stay null
    this.timestamp = timestamp;
    this.entryPoint = entryPoint;
    this.clientIpAddress = clientIpAddress;
    this.clientUserAgent = clientUserAgent;
    // A null or blank user agent gives client type WEB.
    this.clientType = (new UserAgent(clientUserAgent)).getClient();
    this.servletPath = null;
    this.pathInfo = null;
    this.requestUrl = null;
    this.authType = OTHER_AUTH_TYPE;
  }

  public AuthenticationDetails(HttpServletRequest request, LoginEntryPoint entryPoint, long startTime) {
    this.timestamp = new Timestamp(startTime);
    this.entryPoint = entryPoint;
    this.clientIpAddress = request.getRemoteAddr(); // nullable
    this.clientUserAgent = request.getHeader(HDR_USER_AGENT); // nullable
    this.clientType = new UserAgent(clientUserAgent).getClient();
    // Built eagerly, so the request need not outlive this object.
    this.requestUrl = buildAbsoluteUrl(request);
    this.servletPath = request.getServletPath();
    this.pathInfo = request.getPathInfo();
    this.authType = OTHER_AUTH_TYPE;
  }

  // ------------------------------------------------------------------------------
  // Getters
  // ------------------------------------------------------------------------------

  public Timestamp getTimestamp() {
    return timestamp;
  }

  public LoginEntryPoint getEntryPoint() {
    return entryPoint;
  }

  public String getClientIpAddress() {
    return clientIpAddress;
  }

  /**
   * Returns the UserAgent header string
   *
   * @return the UserAgent header string
   * @see HttpServletRequest#getHeader(String)
   */
  public String getClientUserAgent() {
    return clientUserAgent;
  }

  public UserAgent.Client getClientType() {
    return clientType;
  }

  public String getServletPath() {
    return servletPath;
  }


  public String getPathInfo() {
    return pathInfo;
  }

  public String getRequestUrl() {
    return requestUrl;
  }

  public String getAuthType() {
    return authType;
  }

  /**
   * Sets the auth type.
   *
   * @param authType the authentication type
   */
  public void setAuthType(String authType) {
    this.authType = authType;
  }

  // ------------------------------------------------------------------------------
  // Core Object
  // ------------------------------------------------------------------------------

  @Override
  public String toString() {
    // Client type, servlet path, path info and auth type are left out of this text.
    return "AuthenticationDetails[ts=" + timestamp + ", entryPoint=" + entryPoint + ", clientIpAddress="
        + clientIpAddress + ", clientUserAgent=" + clientUserAgent + ", requestUrl=" + requestUrl + "]";
  }

  // ------------------------------------------------------------------------------
  // Equivalence hashing
  // ------------------------------------------------------------------------------

  private static final Equivalence<AuthenticationDetails> equalDataCheckInstance = new Equivalence<AuthenticationDetails>() {
    @Override
    protected boolean doEquivalent(AuthenticationDetails lhs, AuthenticationDetails rhs) {
      // Servlet path, path info and the mutable authType are ignored. Changing the auth type
      // therefore never alters equivalence or the hash.
      return Objects.equal(lhs.timestamp, rhs.timestamp) && Objects.equal(lhs.entryPoint, rhs.entryPoint)
          && Objects.equal(lhs.clientIpAddress, rhs.clientIpAddress)
          && Objects.equal(lhs.clientUserAgent, rhs.clientUserAgent) && Objects.equal(lhs.clientType, rhs.clientType)
          && Objects.equal(lhs.requestUrl, rhs.requestUrl);
    }

    @Override
    protected int doHash(AuthenticationDetails t) {
      // Must list exactly the fields compared in doEquivalent.
      return Objects.hashCode(t.timestamp, t.entryPoint, t.clientIpAddress, t.clientUserAgent, t.clientType, t.requestUrl);
    }
  };

  /**
   * Returns an instance of {@link Equivalence} that checks for the equality of the data within
   * {@link AuthenticationDetails}.
   */
  public static Equivalence<AuthenticationDetails> equalDataCheck() {
    return equalDataCheckInstance;
  }

  /**
   * Builds a suitable log message for the case where retrieval of authentication
   * details fails because the "authenticationDetailsSource" attribute is not set in the Spring Security XML.
   *
   * @param authDetails the actual authentication details object
   * @return meaningful log message
   */
  public static String getLogMessageForMisconfiguredAuthDetails(Object authDetails) {
    // A null argument is reported as the text "null".
    String unexpectedClassName = authDetails == null ? "null" : authDetails.getClass().getName();
    return "Cannot retrieve authentication details. "
        + "Please update your Spring Security XML configuration, so that "
        + AppianAuthenticationDetailsSource.class.getName()
        + " is used as the authenticationDetailsSource. (Expected an instance of "
        + AuthenticationDetails.class.getName() + ", but got "
        + unexpectedClassName + ".)";
  }

  /**
   * @param request servlet request.
   * @return the absolute URL, including the query string if there is one
   */
  private static String buildAbsoluteUrl(HttpServletRequest request) {
    String query = (request.getQueryString() == null) ? "" : ("?" + request.getQueryString());
    return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()
        + request.getRequestURI() + query;
  }
}
