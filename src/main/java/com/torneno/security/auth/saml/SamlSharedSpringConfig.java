/*
 * Builds the SAML configuration objects that the SAML Spring configs share. The live and test
 * SamlConfiguration each combine their own administered settings, the shared certificate service
 * and their own IdP metadata service. The live and test chains are wired alike and are told apart
 * only by bean names. Both metadata services use one MetadataProviderFactory, which reads through
 * the admin content service. The OpenSAML parser pool and builder factory are exposed as beans
 * taken from OpenSAML's global configuration.
 */
package com.torneno.security.auth.saml;

import com.torneno.common.config.AdminServicesProvider;
import com.torneno.common.config.AppianAdminServicesSpringConfig;
import com.torneno.security.ssl.CertificateService;
import com.torneno.security.ssl.SslSpringConfig;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.SamlConfiguration;
import com.torneno.suite.cfg.SamlTestConfiguration;
import com.torneno.suite.cfg.adminconsole.AdministeredConfiguration;

import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.parse.ParserPool;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;

@Configuration
@Import({
  AppianAdminServicesSpringConfig.class,
  SslSpringConfig.class
})
public class SamlSharedSpringConfig {

  // Static, so Spring can call it without first building an instance of this configuration class.
  @Bean
  public static SamlBootstrap samlBootstrap() {
    return new SamlBootstrap();
  }

  // Primary: samlTestConfig is a SamlConfiguration too, and a parameter not named samlConfig must get this one.
  @Bean
  @Lazy
  @Primary
  public SamlConfiguration samlConfig(
      IdpMetadataService idpMetadataService,
      CertificateService certificateService,
      AdministeredConfiguration samlAdministeredConfiguration) {
    return new SamlConfiguration(samlAdministeredConfiguration, certificateService, idpMetadataService);
  }

  // Spring picks between the two IdpMetadataService beans and the two AdministeredConfiguration
  // beans by matching each parameter name to a bean name, so these parameter names must stay equal
  // to the bean names they select.
  @Bean
  @Lazy
  public SamlTestConfiguration samlTestConfig(
      IdpMetadataService testIdpMetadataService,
      CertificateService certificateService,
      AdministeredConfiguration samlTestAdministeredConfiguration) {
    return new SamlTestConfiguration(samlTestAdministeredConfiguration, certificateService, testIdpMetadataService);
  }

  @Bean
  @Lazy
  public IdpMetadataService idpMetadataService(
      MetadataProviderFactory metadataProviderFactory,
      AdministeredConfiguration samlAdministeredConfiguration) {
    return new IdpMetadataService(metadataProviderFactory, samlAdministeredConfiguration);
  }

  @Bean
  @Lazy
  public IdpMetadataService testIdpMetadataService(
      MetadataProviderFactory metadataProviderFactory,
      AdministeredConfiguration samlTestAdministeredConfiguration) {
    return new IdpMetadataService(metadataProviderFactory, samlTestAdministeredConfiguration);
  }

  @Bean
  @Lazy
  public MetadataProviderFactory metadataProviderFactory(
      AdminServicesProvider adminServicesProvider,
      ParserPool parserPool) {
    return new MetadataProviderFactory(adminServicesProvider.contentService(), parserPool);
  }

  @Bean
  public ParserPool parserPool() {
    // Returns the instance held by OpenSAML's global configuration, so this bean is whatever
    // OpenSAML has registered at the moment the bean is created.
    return org.opensaml.Configuration.getParserPool();
  }

  @Bean
  public XMLObjectBuilderFactory xmlObjectBuilderFactory() {
    return org.opensaml.xml.Configuration.getBuilderFactory();
  }

  @Bean
  @Lazy
  public AdministeredConfiguration samlAdministeredConfiguration() {
    // Lazy, so the ConfigurationFactory lookup runs only when a SAML bean first needs the
    // administered settings.
    return ConfigurationFactory.getConfiguration(SamlConfiguration.class)
        .getAdministeredConfiguration();
  }

  @Bean
  @Lazy
  public AdministeredConfiguration samlTestAdministeredConfiguration() {
    return ConfigurationFactory.getConfiguration(SamlTestConfiguration.class)
        .getAdministeredConfiguration();
  }

}
