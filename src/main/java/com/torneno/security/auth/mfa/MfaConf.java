/*
 * Supplies the maximum code-send count and its time window in minutes.
 */
package com.torneno.security.auth.mfa;

public interface MfaConf {
  int getMaxAllowedCodeSendCount();
  long getCodeSendRateLimitingTimeWindowInMins();
}
