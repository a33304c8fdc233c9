/*
 * When the active-users feature toggle is on, records an activity entry for each request made by a
 * signed-in user before passing the request down the chain. It also listens for application
 * events: it records destroyed HTTP sessions and, when the context stops, removes this server's
 * stateful session rows. For each request it reads the principal and auth details from the Spring
 * context, the request URI, the "$env" request attribute, the server's local address and the
 * "session.uuid" session attribute, and passes them to UserActivityService. The server address is
 * cached in a static field on the first tracked request and reused by the stop handler. Service
 * failures are logged rather than thrown, so a failed write does not fail the request.
 */
package com.torneno.security.auth.activity;

import com.torneno.ap2.environment.EnvironmentUtils;
import com.torneno.security.auth.AuthenticationDetails;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.google.common.net.HostAndPort;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextStoppedEvent;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.session.HttpSessionDestroyedEvent;
import org.springframework.web.filter.GenericFilterBean;

/**
 * Tracks session activity for all users (both stateless and stateful). See {@link UserActivityService} for details.
 *
 */
public class UserActivityFilter extends GenericFilterBean implements ApplicationListener<ApplicationEvent> {
  private static final Logger LOG = Logger.getLogger(UserActivityFilter.class);

  private final UserActivityService uas;

  /**
   * Static, so it is shared by all filter instances; it is set by the first tracked request and
   * stays null if none was tracked, in which case a context stop deletes nothing.
   */
  static HostAndPort THIS_SERVER_HOST_AND_PORT;

  public UserActivityFilter(UserActivityService uas) {
    this.uas = uas;
  }

  /**
   * Tracking runs before chain.doFilter, so it sees the authentication set by earlier filters. The
   * request continues down the chain whether tracking is on or off.
   */
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    // TODO should we track last interaction rather than last request?

    if (isActiveUsersTrackingEnabled()) {
      HttpServletRequest httpRequest = (HttpServletRequest) request;
      recordUserActivity(httpRequest);
    }

    chain.doFilter(request, response);
  }

  private void recordUserActivity(HttpServletRequest request) {
    SecurityContext springSecCtx = SecurityContextHolder.getContext();
    // Requests with no authentication, or not signed in as a user (anonymous), are not tracked.
    if (springSecCtx == null || springSecCtx.getAuthentication() == null
        || !(springSecCtx.getAuthentication().getPrincipal() instanceof com.torneno.security.auth.SecurityContext)) {
      return;
    }

    final Authentication authToken = springSecCtx.getAuthentication();
    final com.torneno.security.auth.SecurityContext secCtx = (com.torneno.security.auth.SecurityContext) authToken.getPrincipal();
    // May be null, with a warning logged, when the details are of another type; the activity is
    // still recorded with null details.
    final AuthenticationDetails authDetails = getAuthDetails(authToken);

    try {
      final Timestamp ts = new Timestamp(System.currentTimeMillis());
      final String requestPath = getRequestPath(request);
      final String env = getEnvironment(request);
      final HostAndPort serverAddr = getThisServerAddr(request);
      final String sessionUuid = getSessionUuid(request);
      // sessionUuid is what separates stateful rows from stateless ones: it is null when the
      // request has no HTTP session.
      final UserActivityInfo info = new UserActivityInfo(secCtx.getName(), secCtx.isSysAdmin(), authDetails, ts, requestPath, env, serverAddr, sessionUuid);
      uas.recordActivity(info);
    } catch (Exception e) {
      logWarn("Could not record user activity: secCtx=" + secCtx + ", authDetails=" + authDetails, e);
    }
  }

  /**
   * Consulted on every request and on every session-destroyed event.
   */
  @SuppressWarnings("deprecation")
  protected boolean isActiveUsersTrackingEnabled() {
    final FeatureToggleConfiguration featureToggleConfig = ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class);
    return featureToggleConfig.isActiveUsersTrackingEnabled();
  }

  private AuthenticationDetails getAuthDetails(Authentication authToken) {
    final Object authDetails = authToken.getDetails();
    if (authDetails instanceof AuthenticationDetails) {
      return (AuthenticationDetails) authDetails;
    }
    // Logged on every tracked request whose token carries details of an unexpected type.
    LOG.warn(AuthenticationDetails.getLogMessageForMisconfiguredAuthDetails(authDetails));
    return null;
  }

  private String getRequestPath(HttpServletRequest request) {
    return request.getRequestURI();
  }

  private String getEnvironment(HttpServletRequest request) {
    // The attribute is set outside this filter and may be missing, which gives a null environment.
    final EnvironmentUtils.Environment env = (EnvironmentUtils.Environment) request.getAttribute("$env");
    return env == null ? null : env.getId();
  }

  private HostAndPort getThisServerAddr(HttpServletRequest request) {
    // The first tracked request fixes the value. A later request arriving on another local address
    // or port still reports the cached address.
    if (THIS_SERVER_HOST_AND_PORT == null) {
      THIS_SERVER_HOST_AND_PORT = HostAndPort.fromParts(request.getLocalAddr(), request.getLocalPort());
    }
    return THIS_SERVER_HOST_AND_PORT;
  }

  private String getSessionUuid(HttpServletRequest request) {
    // Passing false means tracking never creates a session; a missing session marks the request as
    // stateless.
    final HttpSession session = request.getSession(false);
    if (session == null) {
      return null; // stateless
    }
    return (String) session.getAttribute("session.uuid");
  }

  @Override
  public void onApplicationEvent(ApplicationEvent event) {
    // Every other event type is ignored.
    if (event instanceof HttpSessionDestroyedEvent) {
      onApplicationEvent((HttpSessionDestroyedEvent) event);
    } else if (event instanceof ContextStoppedEvent) {
      onApplicationEvent((ContextStoppedEvent) event);
    }
  }

  private void onApplicationEvent(HttpSessionDestroyedEvent event) {
    if (!isActiveUsersTrackingEnabled()) {
      return;
    }

    final HttpSession session = event.getSession();
    final String sessionUuid = (String) session.getAttribute("session.uuid");

    // Sessions without the uuid attribute have no stateful row to remove.
    if (sessionUuid == null) {
      return; // stateless
    }

    final List<SecurityContext> secCtxs = event.getSecurityContexts();
    // Only the first security context attached to the destroyed session is examined.
    if (secCtxs == null || secCtxs.isEmpty() || secCtxs.get(0).getAuthentication() == null
        || !(secCtxs.get(0).getAuthentication().getPrincipal() instanceof com.torneno.security.auth.SecurityContext)) {
      return;
    }

    final SecurityContext springSecCtx = secCtxs.get(0);
    final Authentication authToken = springSecCtx.getAuthentication();
    final com.torneno.security.auth.SecurityContext secCtx = (com.torneno.security.auth.SecurityContext) authToken.getPrincipal();
    final AuthenticationDetails authDetails = getAuthDetails(authToken);

    try {
      // The service deletes by the id carried in this info object.
      final UserSessionDestroyedInfo info = new UserSessionDestroyedInfo(secCtx, authDetails, sessionUuid);
      uas.recordSessionDestroyed(info);
    } catch (Exception e) {
      logWarn("Could not record session destroyed: secCtx=" + secCtx + ", authDetails=" + authDetails + ", sessionUuid="
          + sessionUuid, e);
    }
  }

  /**
   * Depends on the cached static address, so a server that served no tracked request skips the
   * cleanup.
   */
  private void onApplicationEvent(ContextStoppedEvent event) {
    // WARNING this only applies to stateful sessions
    // stateless sessions are removed automatically by TTL (~1 day)
    if (THIS_SERVER_HOST_AND_PORT != null) {
      deleteStatefulSessionsForServer(THIS_SERVER_HOST_AND_PORT);
    }
  }

  private void deleteStatefulSessionsForServer(HostAndPort serverAddr) {
    try {
      uas.deleteStatefulSessionsForServer(serverAddr);
    } catch (Exception e) {
      logWarn("Could not clear recorded stateful sessions for server: " + serverAddr, e);
    }
  }

  private static void logWarn(String message, Throwable t) {
    // With INFO enabled the full stack trace is logged; otherwise only the message and the
    // exception's toString, so the warning stays on one line.
    if (LOG.isInfoEnabled()) {
      LOG.warn(message, t);
    } else {
      LOG.warn(message + " -- " + t.toString());
    }
  }
}
