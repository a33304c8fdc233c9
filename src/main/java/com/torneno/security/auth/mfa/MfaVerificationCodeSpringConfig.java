/*
 * Wires the verification code beans: MfaConfiguration, the session-backed persistence, and the
 * manager built from that persistence plus the autowired hasher and sender. @Lazy defers creating
 * these beans until something first asks for them.
 */
package com.torneno.security.auth.mfa;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Lazy
@Configuration
public class MfaVerificationCodeSpringConfig {

  @Autowired MfaVerificationCodeHasher mfaVerificationCodeHasher;
  @Autowired VerificationCodeSender verificationCodeSender;

  @Bean
  public MfaConfiguration mfaConfiguration() {
    return new MfaConfiguration();
  }

  @Bean
  public MfaVerificationCodePersistence mfaVerificationCodePersistence() {
    return new MfaVerificationCodePersistenceSessionImpl();
  }

  @Bean
  public MfaVerificationCodeManager mfaVerificationCodeManager(MfaVerificationCodePersistence mfaVerificationCodePersistence) {
    // The persistence arrives as a method parameter, so the container supplies its persistence
    // bean rather than a new instance being built here.
    return new MfaVerificationCodeManagerImpl(mfaVerificationCodePersistence, mfaVerificationCodeHasher, verificationCodeSender);
  }
}
