/*
 * Per-user storage contract for a verification code object: save, fetch and invalidate, each keyed
 * by the user details and each able to throw MfaVerificationCodeException.
 */
package com.torneno.security.auth.mfa;

import com.torneno.security.auth.mfa.exceptions.MfaVerificationCodeException;
import com.torneno.suiteapi.security.auth.UserDetailsAndSecurityContext;

public interface MfaVerificationCodePersistence {
  void persistVerificationCode(UserDetailsAndSecurityContext userDetails, MfaVerificationCodeObject userMfaVerificationData) throws MfaVerificationCodeException;

  MfaVerificationCodeObject retrieveVerificationCode(UserDetailsAndSecurityContext userDetails) throws MfaVerificationCodeException;

  void invalidateVerificationCode(UserDetailsAndSecurityContext userDetails) throws MfaVerificationCodeException;
}
