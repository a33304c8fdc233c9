/*
 * Holds the two metric names that MfaVerificationCodeManagerImpl records after each email code
 * verification, one for success and one for failure.
 */
package com.torneno.security.auth.mfa;

public final class MfaMetricsConstants {

  public static final String MFA_EMAIL_VERIFICATION_SUCCESS = "multiFactorAuth.emailVerification.success";
  public static final String MFA_EMAIL_VERIFICATION_FAILURE = "multiFactorAuth.emailVerification.failure";

  private MfaMetricsConstants() {

  }
}
