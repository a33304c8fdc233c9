/*
 * Shared string constants for MFA: feature toggle keys, request paths, session attribute keys, a
 * message bundle name and a message key; the private constructor prevents instantiation.
 */
package com.torneno.security.auth.mfa;

public final class MfaCommon {
  public static final String EMAIL_FEATURE_TOGGLE_KEY = "ae.iam.multi-factor-auth-email";
  public static final String MFA_CODE_SEND_RATE_LIMIT_FEATURE_TOGGLE_KEY =  "ae.iam.mfa-email-rate-limiting";

  public static final String MFA_VERIFICATION_CODE_NO_EXT_PATH = "personalization/mfa_verification_code";
  /**
   * Each ".none" path is built by appending to its no-extension form, so changing the base string
   * changes both constants.
   */
  public static final String MFA_VERIFICATION_CODE_PATH = MFA_VERIFICATION_CODE_NO_EXT_PATH + ".none";
  public static final String MFA_RESEND_CODE_NO_EXT_PATH = "personalization/mfa_resend_verification_code";
  public static final String MFA_RESEND_CODE_PATH = MFA_RESEND_CODE_NO_EXT_PATH + ".none";

  /**
   * Session attribute names; any code that reads or writes these attributes must use these exact
   * strings to share state.
   */
  public static final String MFA_SKIP_VERIFICATION_CODE_CHECK_SESSION_KEY = "skip_verification_code_check";
  public static final String MFA_VERIFICATION_CODE_SENT_SESSION_KEY = "verification_code_sent";
  public static final String MFA_VERIFICATION_CODE_ATTEMPTS_SESSION_KEY = "verification_code_attempts";

  public static final String MSG_BUNDLE_KEY = "ap-app-i18n";

  public static final String MFA_DESTINATION_URL = "mfa_destination_url";
  public static final String MSG_CODE_SEND_BLOCKED = "error.login.codeSendBlockedByRateLimit";

  public static final String MFA_DENY_BASIC_AUTH_ACCESS_TOGGLE_KEY = "ae.pev.mfa-deny-basic-auth-access";

  private MfaCommon() {}
}
