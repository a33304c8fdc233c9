/*
 * Imports an uploaded PEM file as the SAML service-provider certificate. execute reads the
 * document id and password from the typed input value, reactivates and downloads the content
 * document, and passes its file on disk to CertificateService. The returned alias is stored as the
 * SpCertificate property of the administered SAML configuration. The document is deactivated again
 * in every path that reaches the try block.
 */
package com.torneno.security.auth.saml.functions;

import com.torneno.security.ssl.CertificateData;
import com.torneno.security.ssl.CertificateService;
import com.torneno.suite.cfg.SamlConfiguration;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.expression.Writer;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.value.TvFacade;

import java.io.File;

import org.apache.log4j.Logger;

public class SamlCertificateUploadWriter implements Writer {

  private static final Logger LOG = Logger.getLogger(SamlCertificateUploadWriter.class);
  private ContentService contentService;
  private CertificateService certificateService;
  private TypedValue documentToUpload;
  private SamlConfiguration samlConfig;
  private ExtendedDataTypeProvider dataTypeProvider;

  public SamlCertificateUploadWriter(
      ContentService contentService,
      ExtendedDataTypeProvider dataTypeProvider,
      CertificateService certificateService,
      TypedValue documentToUpload,
      SamlConfiguration samlConfig) {
    this.contentService = contentService;
    this.dataTypeProvider = dataTypeProvider;
    this.certificateService = certificateService;
    this.documentToUpload = documentToUpload;
    this.samlConfig = samlConfig;
  }

  @Override
  public void execute() {
    Object value = TvFacade.create(documentToUpload, dataTypeProvider).valAt("document").value();
    // A missing or non-Long id ends the call before the try block, so nothing is reactivated,
    // imported or deactivated.
    if (value == null || !(value instanceof Long)) return;
    Long id = (Long) value;
    try {
      // The password is read through a second TvFacade over the same input and cast to String.
      String password =
          (String) TvFacade.create(documentToUpload, dataTypeProvider).valAt("password").value();
      // The document is reactivated before download, and the finally block deactivates it whether
      // or not the import succeeds.
      contentService.reactivate(id);
      // Only the first element of the returned array, for the current version, is used.
      Document document = contentService.download(id, ContentConstants.VERSION_CURRENT, false)[0];
      // The import reads the stored file directly from its internal path instead of through a
      // stream.
      File docFile = new File(document.getInternalFilename());
      CertificateData data =
          certificateService.importPemFile(docFile, password, CertificateData.CertificateType.SAML);
      // Reached only after a successful import, so a failed upload leaves the previously
      // configured alias in place.
      samlConfig
          .getAdministeredConfiguration()
          .setValue(SamlConfiguration.SamlProperty.SpCertificate, data.getAlias());
    } catch (Exception e) {
      // Any failure, from reactivation through saving the configuration, is reported as a
      // certificate-import error with the original cause attached.
      throw new AppianRuntimeException(e, ErrorCode.CLIENT_CERTIFICATE_IMPORT_FAILED);
    } finally {
      try {
        // Deactivation errors are logged rather than thrown so they do not replace the import
        // result or its exception.
        contentService.deactivate(id, true);
      } catch (Exception e) {
        LOG.error("Could not deactivate uploaded certificate document " + id, e);
      }
    }
  }
}
