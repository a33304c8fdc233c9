/*
 * Adapts AdminConsoleAuditLogger to the SSOAdminConsoleAuditLogger interface. Each
 * logAnnotatedObject call, with its namespace and its old and new objects, is passed unchanged to
 * the wrapped logger.
 */
package com.torneno.security.auth.oidc.logger;

import com.torneno.suite.cfg.adminconsole.AdminConsoleAuditLogger;

public class SSOAdminConsoleAuditLoggerAdapter implements SSOAdminConsoleAuditLogger {
    private final AdminConsoleAuditLogger adminConsoleAuditLogger;

    public SSOAdminConsoleAuditLoggerAdapter(AdminConsoleAuditLogger adminConsoleAuditLogger) {
        this.adminConsoleAuditLogger = adminConsoleAuditLogger;
    }

    public void logAnnotatedObject(String namespace, Object oldObject, Object newObject) {
        adminConsoleAuditLogger.logAnnotatedObject(namespace, oldObject, newObject);
    }

}
