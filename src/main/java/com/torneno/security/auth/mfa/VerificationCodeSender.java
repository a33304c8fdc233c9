/*
 * Sends a raw verification code for a user and returns a string result.
 */
package com.torneno.security.auth.mfa;

import com.torneno.suiteapi.security.auth.UserDetailsAndSecurityContext;

public interface VerificationCodeSender {
    String send(UserDetailsAndSecurityContext userDetails, String verificationCode);
}
