/*
 * Serializable holder pairing a hashed code with its expiry timestamp and a random UUID id
 * assigned at construction.
 */
package com.torneno.security.auth.mfa;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.UUID;

/**
 * Warnings are suppressed because the byte array is stored and returned as the same reference, so
 * callers can change its contents.
 */
@SuppressFBWarnings({"EI_EXPOSE_REP", "EI_EXPOSE_REP2"})
public class MfaVerificationCodeObject implements Serializable {
    private final byte[] hashedVerificationCode;
    private final long verificationCodeExpirationTs;
    private final String codeId;

    public MfaVerificationCodeObject(byte[] hashedVerificationCode, long verificationCodeExpirationTs) {
        this.hashedVerificationCode = hashedVerificationCode;
        this.verificationCodeExpirationTs = verificationCodeExpirationTs;
        // A new id is generated for every instance, so two objects built from equal inputs still
        // differ by id.
        this.codeId = UUID.randomUUID().toString();
    }

    public byte[] getHashedVerificationCode() {
        return hashedVerificationCode;
    }

    public long getVerificationCodeExpirationTs() {
        return verificationCodeExpirationTs;
    }

    public String getCodeID() {
        return codeId;
    }
}
