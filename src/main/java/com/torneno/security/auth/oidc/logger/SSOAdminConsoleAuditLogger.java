/*
 * Records one function's name, argument and return value for auditing.
 */
package com.torneno.security.auth.oidc.logger;

public interface SSOAdminConsoleAuditLogger {
    public void logAnnotatedObject(String functionName, Object parameter, Object returnValue);
}
