/*
 * Spring configuration for the SAML test servlet, extending SamlSpringConfig. It supplies a
 * SamlTestConfiguration as samlConfig and a SamlTestUserValidator as the external-auth user
 * creator.
 */
package com.torneno.security.auth.saml;

import com.torneno.security.auth.UserCreator;
import com.torneno.security.ssl.CertificateService;
import com.torneno.suite.cfg.SamlConfiguration;
import com.torneno.suite.cfg.SamlTestConfiguration;
import com.torneno.suite.cfg.adminconsole.AdministeredConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
public class SamlTestSpringConfig extends SamlSpringConfig {

  @Bean
  @Lazy
  public SamlConfiguration samlConfig(IdpMetadataService testIdpMetadataService, CertificateService certificateService, AdministeredConfiguration samlTestAdministeredConfiguration) {
    return new SamlTestConfiguration(samlTestAdministeredConfiguration, certificateService, testIdpMetadataService);
  }

  @Override
  @Bean
  public UserCreator externalAuthUserCreator() {
    return new SamlTestUserValidator();
  }
}
