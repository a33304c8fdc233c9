/*
 * Wires the remember-me beans, lazily. The settings come from the admin security configuration,
 * and the authentication provider is keyed with the settings' random key. The token repository
 * wraps the token service, which is built over the token and user DAOs. A validator is built from
 * the group helper and the SAML configuration.
 */
package com.torneno.security.auth.rememberme;

import com.torneno.common.config.AppianAdminServicesSpringConfig;
import com.torneno.common.config.AppianPersistenceSpringConfig;
import com.torneno.security.auth.GroupServiceHelper;
import com.torneno.security.auth.saml.SamlSharedSpringConfig;
import com.torneno.security.user.persistence.UserDao;
import com.torneno.suite.cfg.AdminSecurityConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.SamlConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.authentication.RememberMeAuthenticationProvider;

/**
 * Responsible for remember-me spring config.
 */
@Configuration
@Lazy
@Import({AppianPersistenceSpringConfig.class, AppianAdminServicesSpringConfig.class, SamlSharedSpringConfig.class})
public class RememberMeSpringConfig {
  @Bean
  public RememberMeSettings rememberMeSettings() {
    // The admin security configuration is fetched once, when this bean is made; the settings then
    // query it on each call.
    return new RememberMeSettings(
      ConfigurationFactory.getConfiguration(AdminSecurityConfiguration.class));
  }

  @Bean
  public RememberMeAuthenticationProvider rememberMeAuthenticationProvider(RememberMeSettings rememberMeSettings) {
    // The provider accepts only remember-me authentications made with this same key. Anything
    // issuing them must use this settings bean, because another RememberMeSettings instance would
    // hold a different random key.
    return new RememberMeAuthenticationProvider(rememberMeSettings.getKey());
  }

  @Bean
  public AppianPersistentTokenRepository rememberMeTokenRepository(RememberMeTokenService rememberMeTokenService) {
    return new RememberMeTokenRepositoryImpl(rememberMeTokenService);
  }

  @Bean
  public RememberMeTokenService rememberMeTokenService(RememberMeTokenDao rememberMeTokenDao, UserDao userDao) {
    return new RememberMeTokenServiceImpl(rememberMeTokenDao, userDao);
  }

  @Bean
  public RememberMeTokenValidator rememberMeTokenValidator(GroupServiceHelper groupServiceHelper, SamlConfiguration samlConfig) {
    return new RememberMeTokenValidator(groupServiceHelper, samlConfig);
  }
}
