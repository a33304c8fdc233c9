/*
 * Decides whether another verification code may be sent. It first checks the email rate-limiting
 * toggle and only then the rate-limit check, and it looks both up from the application context on
 * every call.
 */
package com.torneno.security.auth.mfa;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.features.FeatureToggleClient;
import com.torneno.suiteapi.security.auth.UserDetailsAndSecurityContext;

public final class MfaRateLimitingUtils {

  private MfaRateLimitingUtils() {
  }

  public static boolean trackCodeSendIfAllowedWithFtCheck(UserDetailsAndSecurityContext userDetails) {
    FeatureToggleClient featureToggleClient = ApplicationContextHolder.getBean(FeatureToggleClient.class);
    // When the toggle is off, the send is allowed and nothing is tracked, so callers get true
    // however many codes were already sent.
    if (!featureToggleClient.isFeatureEnabled("ae.iam.mfa-email-rate-limiting")) {
      return true;
    }
    MfaCodeSendRateLimitCheck mfaCodeSendRateLimitCheck = ApplicationContextHolder.getBean(MfaCodeSendRateLimitCheck.class);
    // Keyed by the user's UUID; the check's answer is returned unchanged.
    return mfaCodeSendRateLimitCheck.trackCodeSendIfAllowed(userDetails.getUserUuid());
  }

}
