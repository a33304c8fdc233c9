/*
 * Registers the LDAP beans: the configuration loaded through ConfigurationFactory, the
 * authenticator factory built from it, and the wrapper exposed as a
 * ConditionalAuthenticatorWrapper. @Lazy defers creating each bean until it is first requested.
 */
package com.torneno.security.auth.ldap;

import com.torneno.common.config.AppianAdminServicesSpringConfig;
import com.torneno.security.auth.ConditionalAuthenticatorWrapper;
import com.torneno.security.auth.GroupServiceHelper;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.LdapConfiguration;
import com.torneno.suiteapi.security.auth.AppianUserDetailsService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;

@Configuration
@Lazy
@Import({AppianAdminServicesSpringConfig.class})
public class LdapSpringConfig {

  // As a singleton bean, this one LdapConfiguration instance is injected into both the factory and
  // the wrapper, so both read the same settings.
  @Bean
  public LdapConfiguration ldapConfiguration() {
     return ConfigurationFactory.getConfiguration(LdapConfiguration.class);
  }

  @Bean
  public LdapAuthenticatorFactory ldapAuthenticatorFactory(LdapConfiguration ldapConfiguration) {
      return new LdapAuthenticatorFactory(ldapConfiguration);
  }

  @Bean
  public ConditionalAuthenticatorWrapper ldapAuthenticatorWrapper(AppianUserDetailsService appianUserDetailsService,
                                                                  LdapConfiguration ldapConfiguration, LdapAuthenticatorFactory ldapAuthenticatorFactory,
                                                                  GroupServiceHelper groupServiceHelper) {
    return new LdapAuthenticatorWrapper(appianUserDetailsService, ldapConfiguration, ldapAuthenticatorFactory, groupServiceHelper);
  }
}
