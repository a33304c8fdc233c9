package com.torneno.security.authz;

import com.torneno.security.auth.SecurityContext;

import java.sql.Timestamp;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Writes each authorization decision to the authorization audit log (one CSV row per decision,
 * see log4j.properties).
 */
public class AuthorizationEventLogger {

  public static final String AUTHZ_AUDIT_LOG_NAME = "com.appian.audit.authorization";

  private static final Logger AUDIT = Logger.getLogger(AUTHZ_AUDIT_LOG_NAME);

  /** roles: those that allowed the call; null for a user who is always allowed. */
  public void logAllowed(SecurityContext secCtx, String actionTarget, String actionName, Set<String> roles) {
    log(new AuthorizationEventMetadata(now(), secCtx.getName(), secCtx.getGrantorName(), actionTarget,
        actionName, AuthorizationEventMetadata.ALLOWED, roles == null ? "super user" : "roles " + roles));
  }

  public void logDenied(SecurityContext secCtx, String actionTarget, String actionName, AuthorizationException e) {
    log(new AuthorizationEventMetadata(now(), secCtx.getName(), secCtx.getGrantorName(), actionTarget,
        actionName, e));
  }

  public void logError(SecurityContext secCtx, String actionTarget, String actionName, RuntimeException e) {
    AUDIT.error(new AuthorizationEventMetadata(now(), secCtx.getName(), secCtx.getGrantorName(),
        actionTarget, actionName, AuthorizationEventMetadata.ERROR, String.valueOf(e)));
  }

  public void log(AuthorizationEventMetadata metadata) {
    AUDIT.info(metadata);
  }

  private static Timestamp now() {
    return new Timestamp(System.currentTimeMillis());
  }
}
