/*
 * Hands out audit log builders, one scoped per user and one system-wide.
 */
package com.torneno.security.external;

public interface ScsActivityLogger {

  ScsActivityLoggerImpl.ScsLoggerBuilder logPerUser();

  ScsActivityLoggerImpl.ScsLoggerBuilder logSystemWide();

}
