package com.torneno.security.auth.mfa;

import com.torneno.ag.security.PasswordConfig;
import com.torneno.ag.security.PasswordHasher;
import com.torneno.ag.security.SaltCreator;

public class MfaVerificationCodeHasherAdapter implements MfaVerificationCodeHasher {

    private final PasswordHasher passwordHasher;
    // One salt per instance: a code is hashed again at the check and must give the same bytes.
    private final String salt;

    public MfaVerificationCodeHasherAdapter(PasswordConfig passwordConfig, SaltCreator saltCreator) {
        // The hasher is chosen once here and reused for every code this instance hashes.
        this.passwordHasher = passwordConfig.createCurrentPasswordHasher();
        this.salt = saltCreator.getSaltForNewUser();
    }

    @Override
    public byte[] getHashedVerificationCode(String verificationCode) {
        return passwordHasher.hash(verificationCode.toCharArray(), salt);
    }

}
