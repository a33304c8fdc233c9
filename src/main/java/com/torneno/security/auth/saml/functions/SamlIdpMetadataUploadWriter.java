/*
 * Files an uploaded IdP metadata document into a dedicated SAML content folder. execute looks up
 * or creates that root folder, reactivates the document and moves it there. A null id does
 * nothing, and any failure is rethrown with the failed-to-move-metadata error code. The document
 * is left active afterwards.
 */
package com.torneno.security.auth.saml.functions;

import com.torneno.suite.cfg.adminconsole.AdminConsoleContentUtils;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.expression.Writer;

import java.util.Objects;

import org.apache.log4j.Logger;

public class SamlIdpMetadataUploadWriter implements Writer {

  private static final Logger LOG = Logger.getLogger(SamlIdpMetadataUploadWriter.class);
  private Long metadataDocumentId;
  private ContentService contentService;
  private AdminConsoleContentUtils adminConsoleContentUtils;

  public SamlIdpMetadataUploadWriter(
      ContentService contentService,
      AdminConsoleContentUtils adminConsoleContentUtils,
      Long metadataDocumentId) {
    this.contentService = contentService;
    this.metadataDocumentId = metadataDocumentId;
    this.adminConsoleContentUtils = adminConsoleContentUtils;
  }

  @Override
  public void execute() {
    if (Objects.isNull(metadataDocumentId)) {
      return;
    }
    // Declared outside the try block, but it is only read inside it.
    Long samlContentFolderId = null;
    try {
      // The folder key and display name are passed to the get-or-create helper, so repeated
      // uploads land in the same folder.
      samlContentFolderId =
          adminConsoleContentUtils.getOrCreateRootFolder(
              contentService, "SYSTEM_SAML_ROOT_FOLDER", "SAML Files");
      // Reactivation comes before the move.
      contentService.reactivate(metadataDocumentId);
      contentService.move(metadataDocumentId, samlContentFolderId);

    } catch (Exception e) {
      throw new AppianRuntimeException(e, ErrorCode.SAML_FAILED_TO_MOVE_IDP_METADATA);
    }
  }
}
