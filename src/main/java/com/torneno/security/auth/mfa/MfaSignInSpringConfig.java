package com.torneno.security.auth.mfa;

import com.torneno.ap2.ns.SendEmailService;
import com.torneno.features.FeatureToggleClient;
import com.torneno.security.auth.GroupServiceHelper;
import com.torneno.suite.cfg.AdminSecurityConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The sign-in step of the e-mailed code (the filter the security chain puts after its
 * authorization) and the e-mail service that {@link EmailVerificationCodeSender} looks up by name.
 */
@Configuration
public class MfaSignInSpringConfig {

  @Bean(name = "send-email-service")
  public SendEmailService sendEmailService() {
    return new SendEmailService();
  }

  @Bean
  public MfaVerificationCodeFilter mfaVerificationCodeFilter(MfaVerificationCodeManager mfaVerificationCodeManager,
      FeatureToggleClient featureToggleClient, AdminSecurityConfiguration adminSecurityConfiguration,
      GroupServiceHelper groupServiceHelper) {
    return new MfaVerificationCodeFilter(mfaVerificationCodeManager, featureToggleClient, adminSecurityConfiguration,
        groupServiceHelper);
  }
}
