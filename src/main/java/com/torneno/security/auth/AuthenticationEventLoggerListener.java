/*
 * Turns Spring Security authentication events into login audit records written through log4j.
 * onApplicationEvent maps the event to a LoginStatus and reads the AuthenticationDetails from the
 * Authentication, building a fallback that carries only the event timestamp when none are set. It
 * then checks that the target audit logger has INFO enabled and writes a LoginAttemptMetadata
 * holding the username. Routing is by entry point: WEB_API goes to the web-API audit logger and
 * every other value, null included, goes to the general one. isLogEnabled and log must share that
 * rule so the enabled check matches the logger actually written to.
 */
package com.torneno.security.auth;

import java.sql.Timestamp;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationListener;
import org.springframework.security.authentication.event.AbstractAuthenticationEvent;
import org.springframework.security.authentication.event.AbstractAuthenticationFailureEvent;
import org.springframework.security.core.Authentication;

/**
 * Listens for {@link AbstractAuthenticationEvent}s and uses a Logger to log the login attempts as a data analytics event.
 */
public class AuthenticationEventLoggerListener implements ApplicationListener<AbstractAuthenticationEvent> {
    private static final String LOG_NAME = AuthenticationEventLoggerListener.class.getName();
    private static final Logger LOG = Logger.getLogger(LOG_NAME);

    public static final String LOGIN_AUDIT_LOG_NAME = "com.appian.login-audit";
    public static final Logger LOGIN_AUDIT_LOG = Logger.getLogger(LOGIN_AUDIT_LOG_NAME);

    public static final String LOGIN_AUDIT_WEB_API_LOG_NAME = "com.appian.login-audit-web-api";
    public static final Logger LOGIN_AUDIT_WEB_API_LOG = Logger.getLogger(LOGIN_AUDIT_WEB_API_LOG_NAME);

    @Override
    public void onApplicationEvent(AbstractAuthenticationEvent event) {
        // Events that map to no status return before any details are read or logged.
        LoginStatus loginStatus = getLoginStatus(event);
        if (loginStatus == null) {
            // cannot handle event type, bail.
            return;
        }

        AuthenticationDetails authDetails = getAuthenticationDetails(event);
       
        // Checking before building the metadata skips the username lookup and object creation
        // whenever INFO is off for the chosen logger.
        if (!isLogEnabled(authDetails)) {
            // logger disabled, bail.
            return;
        }

        String username = getUsername(event);
        LoginAttemptMetadata md = new LoginAttemptMetadata(username, loginStatus, authDetails);

        log(md);
    }

    protected LoginStatus getLoginStatus(AbstractAuthenticationEvent event) {
        LoginStatus loginStatus = null;
        // The two specific types are tested before the generic failure type. If a session-limit
        // event were also a failure event, this order would still give it SESSION_LIMIT. Any other
        // event type yields null.
        if (event instanceof AppianAuthenticationSuccessEvent) {
            loginStatus = LoginStatus.SUCCESS;
        } else if (event instanceof AppianSessionLimitExceededEvent) {
            loginStatus = LoginStatus.SESSION_LIMIT;
        } else if (event instanceof AbstractAuthenticationFailureEvent) {
            loginStatus = LoginStatus.FAILURE;
        }
        return loginStatus;
    }

    protected String getUsername(AbstractAuthenticationEvent event) {
        return event.getAuthentication().getName();
    }

    protected AuthenticationDetails getAuthenticationDetails(AbstractAuthenticationEvent event) {
        Authentication auth = event.getAuthentication();
        Object details = auth.getDetails();

        if (details instanceof AuthenticationDetails) {
            return (AuthenticationDetails) details;
        }

        // The fallback details built below have a null entry point, so isLogEnabled and log route
        // such events to the general audit logger.
        LOG.warn(AuthenticationDetails.getLogMessageForMisconfiguredAuthDetails(details));

        // In the event that our authentication details are not set when the user attempts to login,
        // we fall back to an object that only contains the event timestamp.
        return new AuthenticationDetails(new Timestamp(event.getTimestamp()), null, null, null);
    }

    protected boolean isLogEnabled(AuthenticationDetails authDetails) {
        // Calling equals on the constant lets a null entry point fall through to the general
        // logger.
        if (LoginEntryPoint.WEB_API.equals(authDetails.getEntryPoint())) {
            return LOGIN_AUDIT_WEB_API_LOG.isInfoEnabled();
        }
        return LOGIN_AUDIT_LOG.isInfoEnabled();
    }

    protected void log(LoginAttemptMetadata md) {
        if (LoginEntryPoint.WEB_API.equals(md.getDetails().getEntryPoint())) {
            LOGIN_AUDIT_WEB_API_LOG.info(md);
        } else {
            LOGIN_AUDIT_LOG.info(md);
        }
    }
}
