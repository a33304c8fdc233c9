/*
 * Registers three feature toggle definitions as Spring beans, each built from a key string and the
 * value true. The rate-limiting key here is the same literal that MfaRateLimitingUtils checks
 * before tracking code sends.
 */
package com.torneno.security.auth.mfa;

import com.torneno.features.internal.FeatureToggleDefinition;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MfaCommonFeatureToggleSpringConfig {

  @Bean
  public FeatureToggleDefinition mfaEmailFeatureToggle(){
    return new FeatureToggleDefinition("ae.iam.multi-factor-auth-email", true);
  }

  @Bean
  public FeatureToggleDefinition mfaCodeRateLimitingFeatureToggle(){
    // Keep this key identical to the literal in MfaRateLimitingUtils, or that check will read a
    // toggle that is not defined here.
    return new FeatureToggleDefinition("ae.iam.mfa-email-rate-limiting", true);
  }

  @Bean
  public FeatureToggleDefinition mfaDenyBasicAuthFeatureToggle(){
    return new FeatureToggleDefinition("ae.pev.mfa-deny-basic-auth-access", true);
  }

}
