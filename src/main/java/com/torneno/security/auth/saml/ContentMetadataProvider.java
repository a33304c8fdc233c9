/*
 * SAML metadata provider that loads its XML from a content-service document identified by UUID.
 * The constructor configures parsing and then calls initialize, which runs doInitialization once
 * to download and unmarshal the current document version. After that, doGetMetadata returns the
 * cached object without rereading the document.
 */
package com.torneno.security.auth.saml;

import com.appian.logging.AppianLogger;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.opensaml.saml2.metadata.provider.AbstractMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.parse.ParserPool;

public class ContentMetadataProvider extends AbstractMetadataProvider {

  private static final AppianLogger LOG = AppianLogger.getLogger(ContentMetadataProvider.class);
  private final String metadataDocumentUuid;
  private XMLObject metadata;
  private final ContentService contentService;

  public ContentMetadataProvider(ContentService contentService, ParserPool pool, String metadataDocumentUuid)
      throws MetadataProviderException {
    super();
    this.setParserPool(pool);
    this.setRequireValidMetadata(true);
    this.contentService = contentService;
    this.metadataDocumentUuid = metadataDocumentUuid;
    // initialize runs doInitialization, which reads contentService and the UUID, so both must be
    // assigned before this call.
    this.initialize();
  }

  @Override
  protected void doInitialization() throws MetadataProviderException {
    try {
      Long documentId = contentService.getIdByUuid(metadataDocumentUuid);
      Document[] document = contentService.download(documentId, ContentConstants.VERSION_CURRENT, false);
      // Only the first returned document is used, and its internal filename is opened as a local
      // file. Any failure here, including an unknown UUID or an empty result, is wrapped as a
      // MetadataProviderException that names the UUID.
      File metadataFile = new File(document[0].getInternalFilename());
      try (InputStream metadataInputStream = FileUtils.openInputStream(metadataFile)) {
        metadata = unmarshallMetadata(metadataInputStream); 
      }

    } catch (Exception e) {
      throw new MetadataProviderException("Unable to retrieve and unmarshall metadata. contentUuid: " + metadataDocumentUuid, e);
    }
  }

  @Override
  protected XMLObject doGetMetadata() throws MetadataProviderException {
    return metadata;
  }
}
