/*
 * Checked exception for MFA code failures, with constructors for a default message, a custom
 * message, a cause, or both.
 */
package com.torneno.security.auth.mfa.exceptions;

public class MfaVerificationCodeException extends Exception {
  public MfaVerificationCodeException() {
    super("An MFA Verification Code has occurred");
  }

  public MfaVerificationCodeException(final String message) {
    super(message);
  }

  public MfaVerificationCodeException(final Throwable e) {
    super(e);
  }

  public MfaVerificationCodeException(final String message, Throwable e) {
    super(message, e);
  }
}
