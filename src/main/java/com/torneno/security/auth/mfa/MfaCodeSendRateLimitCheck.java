/*
 * Per-username contract that answers with a boolean when tracking a code send, plus a reset.
 */
package com.torneno.security.auth.mfa;

public interface MfaCodeSendRateLimitCheck {
  boolean trackCodeSendIfAllowed(String username);
  void reset(String username);
}
