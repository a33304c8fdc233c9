/*
 * Turns a raw verification code string into a hashed byte array.
 */
package com.torneno.security.auth.mfa;

public interface MfaVerificationCodeHasher {
    byte[] getHashedVerificationCode(String rawVerificationCode);
}
