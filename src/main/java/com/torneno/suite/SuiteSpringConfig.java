/*
 * Exposes three settings objects as Spring beans, each fetched from ConfigurationFactory, so beans
 * and static callers share the instance the factory caches; the admin console audit logger is
 * built directly instead.
 */
package com.torneno.suite;

import com.torneno.suite.cfg.AdminSecurityConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.suite.cfg.adminconsole.AdminConsoleAuditLogger;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The platform settings that configurations take as beans, and the admin console's change audit.
 */
@Configuration
public class SuiteSpringConfig {

  @Bean
  public SuiteConfiguration suiteConfiguration() {
    // As a singleton bean, this is called once, so the bean keeps the instance that was cached
    // when the context started.
    return ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
  }

  @Bean
  public AdminSecurityConfiguration adminSecurityConfiguration() {
    return ConfigurationFactory.getConfiguration(AdminSecurityConfiguration.class);
  }

  @Bean
  public FeatureToggleConfiguration featureToggleConfiguration() {
    return ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class);
  }

  @Bean
  public AdminConsoleAuditLogger adminConsoleAuditLogger() {
    return new AdminConsoleAuditLogger();
  }
}
