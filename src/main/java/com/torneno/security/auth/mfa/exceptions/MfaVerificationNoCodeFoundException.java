/*
 * Subtype signalling there is no stored code to verify, with a fixed message.
 */
package com.torneno.security.auth.mfa.exceptions;

public class MfaVerificationNoCodeFoundException extends MfaVerificationCodeException {
  public MfaVerificationNoCodeFoundException() {
    super("No MFA code found to validate against.");
  }
}
