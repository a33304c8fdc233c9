/*
 * Contract for creating and storing a verification code for a user, then checking a raw code
 * against it; both steps may throw MfaVerificationCodeException.
 */
package com.torneno.security.auth.mfa;

import com.torneno.security.auth.mfa.exceptions.MfaVerificationCodeException;
import com.torneno.suiteapi.security.auth.UserDetailsAndSecurityContext;

public interface MfaVerificationCodeManager {

    void generateAndPersistVerificationCode(UserDetailsAndSecurityContext userDetails) throws MfaVerificationCodeException;

    boolean isVerificationCodeValid(UserDetailsAndSecurityContext userDetails, String rawVerificationCode) throws MfaVerificationCodeException;
}
