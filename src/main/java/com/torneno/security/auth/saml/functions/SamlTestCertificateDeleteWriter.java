/*
 * Deletes every SAML-type certificate except the one whose alias matches the administered SP
 * certificate value. execute reads that alias from the SAML configuration, scans all SAML
 * certificates, gathers the ids of the others, and removes them in a single delete call.
 */
package com.torneno.security.auth.saml.functions;

import com.torneno.security.ssl.CertificateData;
import com.torneno.security.ssl.CertificateService;
import com.torneno.suite.cfg.SamlConfiguration;
import com.torneno.suiteapi.expression.Writer;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

public class SamlTestCertificateDeleteWriter implements Writer {

  private SamlConfiguration samlConfiguration;
  private CertificateService certificateService;

  public SamlTestCertificateDeleteWriter(SamlConfiguration samlConfiguration, CertificateService certificateService) {
    this.samlConfiguration = samlConfiguration;
    this.certificateService = certificateService;
  }

  @Override
  public void execute() {
    // A set, so each id reaches delete at most once.
    Set<Long> idsToDelete = Sets.newHashSet();
    // The cast expects the SpCertificate property to hold a String alias; if it is null, equals
    // never matches and every SAML certificate is selected for deletion.
    String aliasToNotDelete = (String) samlConfiguration.getAdministeredConfiguration().getValue(SamlConfiguration.SamlProperty.SpCertificate);
    List<CertificateData> certificates = certificateService.getAllCertificatesByType(CertificateData.CertificateType.SAML);
    for (CertificateData certificate : certificates) {
      if (!certificate.getAlias().equals(aliasToNotDelete)) {
        idsToDelete.add(certificate.getId());
      }
    }
    certificateService.delete(idsToDelete);
  }
}
