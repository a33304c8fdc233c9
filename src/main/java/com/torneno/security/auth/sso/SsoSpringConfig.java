/*
 * Wires the beans shared by the SSO methods, in dependency order. The SamlConfiguration bean named
 * samlConfig feeds SamlSettingsService, and the OIDC uniqueness validator reads that service, so
 * OIDC names are checked against the SAML provider as well. The URL repair helper is built from
 * the SuiteConfiguration bean.
 */
package com.torneno.security.auth.sso;

import com.torneno.security.auth.ProxyUrlRepairUtil;
import com.torneno.security.auth.ProxyUrlRepairUtilImpl;
import com.torneno.security.auth.saml.service.SamlSettingsService;
import com.torneno.security.auth.sso.validation.oidc.service.OidcUniquenessValidatorService;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.SuiteSpringConfig;
import com.torneno.suite.cfg.SamlConfiguration;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * What the single sign-on methods share: the view of all identity providers, and the request URL
 * as the browser sent it.
 */
@Configuration
@Import(SuiteSpringConfig.class)
public class SsoSpringConfig {

  @Bean
  public ProxyUrlRepairUtil proxyUrlRepairUtil(SuiteConfiguration suiteConfiguration) {
    return new ProxyUrlRepairUtilImpl(suiteConfiguration);
  }

  /**
   * The qualifier selects the same samlConfig bean that the sign-in cleanup edits, so the listed
   * SAML provider reflects its changes.
   */
  @Bean
  public SamlSettingsService samlSettingsService(@Qualifier("samlConfig") SamlConfiguration samlConfig) {
    return new SamlSettingsService(samlConfig);
  }

  /**
   * The validator reads the SAML provider list on each validate call rather than once here.
   */
  @Bean
  public OidcUniquenessValidatorService oidcUniquenessValidatorService(SamlSettingsService samlSettingsService) {
    return new OidcUniquenessValidatorService(samlSettingsService);
  }
}
