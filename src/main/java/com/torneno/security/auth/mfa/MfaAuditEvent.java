/*
 * Fixed set of MFA audit events, each carrying a human-readable label that getValue returns.
 */
package com.torneno.security.auth.mfa;

public enum MfaAuditEvent {
  CODE_SENT("Code Sent"),
  /**
   * This label text is fixed and is not derived from MfaConf's configured count or time window.
   */
  CODE_REQUEST_DENIED("More than 5 verification codes requested in 15 minute time window"),
  CODE_VERIFICATION_SUCCESS("Code Verification Successful"),
  CODE_VERIFICATION_FAILED("Code Verification Failed"),
  CODE_VERIFICATION_FAILED_EXPIRED_CODE("Code Verification Failed Expired Code");

  private final String value;

  MfaAuditEvent(final String value) {
    this.value = value;
  }

  public String getValue() {
    return this.value;
  }
}
