/*
 * Registers the MFA beans for hashing verification codes, sending them by email and limiting how
 * often codes are sent, using injected password, salt and MFA settings.
 */
package com.torneno.security.auth.mfa;

import com.torneno.ag.security.PasswordConfig;
import com.torneno.ag.security.SaltCreator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring wiring for MFA Verification code hashing, sending and send rate limiting
 */
@Configuration
public class MfaVerificationCodeAdapterSpringConfig {

    @Autowired
    PasswordConfig passwordConfig;

    @Autowired
    SaltCreator saltCreator;

    @Autowired
    MfaConf mfaConf;

    @Bean
    public MfaVerificationCodeHasher mfaVerificationCodeHasher() {
        // As a singleton bean this builds one adapter, so every code it hashes uses that
        // instance's single salt.
        return new MfaVerificationCodeHasherAdapter(passwordConfig, saltCreator);
    }

    @Bean
    public VerificationCodeSender verificationCodeSender() {
        return new EmailVerificationCodeSender();
    }

    @Bean
    public MfaCodeSendRateLimitCheck cacheBackedMfaCodeSendRateLimitCheck() {
        // The rate limit check takes its settings from the injected MfaConf.
        return new CacheBackedMfaCodeSendRateLimitCheck(mfaConf);
    }
}
