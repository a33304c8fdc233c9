/*
 * Wires the OIDC settings persistence beans into Spring. A Hibernate-backed DAO is built from the
 * shared DaoContext and handed to the primary settings service, together with the audit logger and
 * the feature-toggle client. The imported configurations supply the persistence and feature-toggle
 * beans these methods take as parameters.
 */
package com.torneno.security.auth.oidc.persistence.entities;

import com.torneno.common.persistence.PersistenceSpringConfig;
import com.torneno.features.FeatureToggleClient;
import com.torneno.rdbms.hb.DaoContext;
import com.torneno.security.auth.oidc.OidcFeatureTogglesSpringConfig;
import com.torneno.security.auth.oidc.logger.SSOAdminConsoleAuditLogger;
import com.torneno.security.auth.oidc.persistence.service.OidcSettingsService;
import com.torneno.security.auth.oidc.persistence.service.OidcSettingsServiceImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;

@Configuration
@Import({PersistenceSpringConfig.class, OidcFeatureTogglesSpringConfig.class})
public class OidcConfigurationPersistenceSpringConfig {

  // With @Lazy, Spring injects a proxy here that resolves the real logger on first use, so this
  // configuration can be created before the logger bean exists.
  @Autowired
  @Lazy
  private SSOAdminConsoleAuditLogger ssoAdminConsoleAuditLogger;

  @Bean
  public OidcSettingsCfgDao oidcSettingsDao(DaoContext daoContext) {
    return new OidcSettingsCfgDaoHbImpl(daoContext);
  }

  @Bean
  public OidcSettingsConverter oidcSettingsConverter() {
    return new OidcSettingsConverter();
  }

  // @Primary makes this the implementation injected when more than one OidcSettingsService bean is
  // present.
  @Bean
  @Primary
  public OidcSettingsService oidcSettingsService(OidcSettingsCfgDao oidcSettingsCfgDao, FeatureToggleClient featureToggleClient) {
    return new OidcSettingsServiceImpl(oidcSettingsCfgDao, ssoAdminConsoleAuditLogger, featureToggleClient);
  }

}
