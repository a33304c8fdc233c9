/*
 * Limits how many concurrent sessions a user may hold when Spring Security authenticates them.
 * onAuthentication tags the session with a random UUID and loads the maximum into a field.
 * checkThatUserIsUnderMaxSessionLimit then counts the user's recent activity, records the login,
 * and counts again to catch concurrent logins. Going over the limit publishes a session-limit
 * event and throws SessionLimitException. A static server address, shared by all instances, marks
 * whether stateful sessions recorded for this server have already been deleted.
 */
package com.torneno.security.auth.session;

import com.torneno.security.auth.AppianAuthenticationEventPublisher;
import com.torneno.security.auth.AppianSessionLimitExceededEvent;
import com.torneno.security.auth.activity.UserActivityInfo;
import com.torneno.security.auth.activity.UserActivityService;
import com.torneno.security.auth.activity.UserSessionDestroyedInfo;
import com.torneno.suite.cfg.AdminSecurityConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.net.HostAndPort;

import java.sql.Timestamp;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;

public class AppianConcurrentSessionControlStrategy implements SessionAuthenticationStrategy {

    private final UserActivityService uas;
    private final AppianAuthenticationEventPublisher eventPublisher;
    /**
     * Set on each onAuthentication call and read by the check that follows; tests set it through
     * setMaxSessions.
     */
    private int maxSessions;
    private static HostAndPort serverAddr;

    public AppianConcurrentSessionControlStrategy(final UserActivityService uas, final AppianAuthenticationEventPublisher eventPublisher) {
        this.uas = uas;
        this.eventPublisher = eventPublisher;
    }

    /**
     * {@inheritDoc}
     * @throws SessionLimitException if the number of active sessions for the user exceeds the allowed maximum
     */
    @Override
    public void onAuthentication(final Authentication authentication, final HttpServletRequest request,
                                 final HttpServletResponse response) {
        // Stored before the check so the login record and any destroyed-session record carry the
        // same UUID.
        request.getSession().setAttribute("session.uuid", UUID.randomUUID().toString());
        maxSessions =
                ConfigurationFactory.getConfiguration(AdminSecurityConfiguration.class).getMaxConcurrentSessions();
        checkThatUserIsUnderMaxSessionLimit(authentication, request);
    }

    /**
     * Reads maxSessions from the field, so a caller other than onAuthentication must set it first.
     */
    public void checkThatUserIsUnderMaxSessionLimit(Authentication authentication, HttpServletRequest request) {
        if (!isSessionLimitEnforced(maxSessions)) {
            return;
        }
        clearDeadUserSessionsIfFirstLoginAttempt(request);
        String username = authentication.getName();
        // Only activity within the session timeout counts as a live session; an 1800-second max
        // inactive interval becomes 1,800,000 ms.
        long sessionTimeOutMillis = TimeUnit.SECONDS.toMillis(request.getSession().getMaxInactiveInterval());
        long numUserSessions = uas.getActivityCountForUser(username, sessionTimeOutMillis);
        // We are not yet logged in, we purely poll to check whether this login will
        // over run we don't want to log them in yet.
        if (numUserSessions >= maxSessions) {
            logFailureInSessionParametersAndThrowException(authentication, maxSessions);
        }

        // Now actually log them in.
        uas.recordLogin(buildUserActivityInfo(username, request));

        // Check for racing threads....
        numUserSessions = uas.getActivityCountForUser(username, sessionTimeOutMillis);
        // The count now includes this login, so only a count above the maximum means another login
        // got in between; with a maximum of 2, a count of 3 fails.
        if (numUserSessions > maxSessions) {
            // This login was already recorded, so it is marked destroyed before failing and stops
            // counting against later attempts.
            uas.recordSessionDestroyed(buildUserSessionDestroyedInfo(username, request));
            logFailureInSessionParametersAndThrowException(authentication, maxSessions);
        }
    }

    /**
     * On the first login attempt since startup, removes stateful sessions recorded for this server address.
     *
     * @param request the http servlet request being processed
     */
    private void clearDeadUserSessionsIfFirstLoginAttempt(final HttpServletRequest request) {
        // A null serverAddr means no login attempt has been handled yet
        synchronized (AppianConcurrentSessionControlStrategy.class) {
          // Deletion runs only while serverAddr is null; the class lock keeps two simultaneous
          // first logins from both doing it.
          if (serverAddr == null) {
            serverAddr = HostAndPort.fromParts(request.getLocalAddr(), request.getLocalPort());
            uas.deleteStatefulSessionsForServer(serverAddr);
          }
        }
    }

    private UserActivityInfo buildUserActivityInfo(final String username, final HttpServletRequest request) {
        // This local shadows the static field and is built from each request, whatever the field
        // holds.
        HostAndPort serverAddr = HostAndPort.fromParts(request.getLocalAddr(), request.getLocalPort());
        Timestamp ts = new Timestamp(System.currentTimeMillis());
        String requestPath = request.getRequestURI();
        String sessionUuid = (String) request.getSession().getAttribute("session.uuid");
        return new UserActivityInfo(username, false, null, ts, requestPath, null, serverAddr, sessionUuid);
    }

    private UserSessionDestroyedInfo buildUserSessionDestroyedInfo(final String username,
			final HttpServletRequest request) {
		String sessionUuid = (String) request.getSession().getAttribute("session.uuid");
		return new UserSessionDestroyedInfo(username, null,
				sessionUuid);
	}

    private boolean isSessionLimitEnforced(final int maxSessions) {
        // The limit applies only when the configured maximum is above the property's disabled
        // value; equal or lower means no limit.
        int disabledMaxSessions = (Integer) AdminSecurityConfiguration.SecurityProperty.MaxConcurrentSessions.disabledValue;
        return maxSessions > disabledMaxSessions;
    }

    private void logFailureInSessionParametersAndThrowException(final Authentication authentication, final int maxSessions) {
        SessionLimitException sle = new SessionLimitException("Users cannot have more than " + maxSessions + " active sessions.",
                authentication.getName(), maxSessions);
        eventPublisher.publishApplicationEvent(new AppianSessionLimitExceededEvent(authentication, sle));
        // The event is published before the throw so listeners learn of the failure even though
        // authentication stops here.
        throw sle;
    }

    @VisibleForTesting
    public void setMaxSessions(int maxSessions) {
        this.maxSessions = maxSessions;
    }

    @VisibleForTesting
    public static void refreshServerAddr() {
        // Clearing it makes the next checked login delete this server's stateful sessions again.
        serverAddr = null;
    }
}
