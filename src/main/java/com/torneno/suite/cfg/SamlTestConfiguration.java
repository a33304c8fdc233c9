package com.torneno.suite.cfg;

import com.torneno.security.auth.saml.IdpMetadataService;
import com.torneno.security.ssl.CertificateService;
import com.torneno.suite.cfg.adminconsole.AdministeredConfiguration;

/**
 * The SAML settings an administrator is trying out before saving them: the same properties and
 * defaults as {@link SamlConfiguration}, kept in their own administered store
 * ({@value #ADMINISTERED_TEST_NAMESPACE}).
 */
public class SamlTestConfiguration extends SamlConfiguration {
  public static final String ADMINISTERED_TEST_NAMESPACE = "conf.saml-test";

  public SamlTestConfiguration() {
    this(new AdministeredConfiguration(ADMINISTERED_TEST_NAMESPACE), null, null);
  }

  public SamlTestConfiguration(AdministeredConfiguration administeredConfiguration, CertificateService certificateService,
      IdpMetadataService idpMetadataService) {
    super(administeredConfiguration, certificateService, idpMetadataService);
  }
}
