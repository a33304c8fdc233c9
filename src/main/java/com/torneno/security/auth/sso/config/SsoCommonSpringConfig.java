/*
 * Registers the two legacy-page redirect filters as Spring beans, each given the shared
 * FeatureToggleClient and its own DefaultRedirectStrategy. It also declares a definition for the
 * toggle key that both filters read on every request.
 */
package com.torneno.security.auth.sso.config;

import com.torneno.features.FeatureToggleClient;
import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.security.auth.sso.filter.SignInLinksRedirectFilter;
import com.torneno.security.auth.sso.filter.SsoRedirectFilter;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.web.DefaultRedirectStrategy;

/**
 * Common Spring configuration for SSO.
 */
@Configuration
public class SsoCommonSpringConfig {

  @Bean
  public SsoRedirectFilter ssoRedirectFilter(FeatureToggleClient featureToggleClient) {
    // Each filter gets a separate DefaultRedirectStrategy instance rather than a shared bean.
    return new SsoRedirectFilter(featureToggleClient, new DefaultRedirectStrategy());
  }
  @Bean
public SignInLinksRedirectFilter signInLinksRedirectFilter(FeatureToggleClient featureToggleClient) {
    return new SignInLinksRedirectFilter(featureToggleClient, new DefaultRedirectStrategy());
  }

  @Bean
  public FeatureToggleDefinition unifiedSsoAdminConsoleFeatureToggle() {
    // This key must equal the literal string both filters pass to isFeatureEnabled, or they would
    // consult a different toggle.
    return new FeatureToggleDefinition("ae.iam.unified-sso-admin-console", true);
  }
}
