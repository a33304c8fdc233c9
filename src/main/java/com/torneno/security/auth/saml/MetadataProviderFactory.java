package com.torneno.security.auth.saml;

import com.torneno.suiteapi.content.ContentService;

import java.io.File;

import org.opensaml.saml2.metadata.provider.FilesystemMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.parse.ParserPool;

/** Builds the metadata provider of an identity-provider metadata document kept in the content store, or of a file. */
public class MetadataProviderFactory {
  private final ContentService contentService;
  private final ParserPool parserPool;

  public MetadataProviderFactory(ContentService contentService, ParserPool parserPool) {
    this.contentService = contentService;
    this.parserPool = parserPool;
  }

  public MetadataProvider create(String metadataDocumentUuid) throws MetadataProviderException {
    return new ContentMetadataProvider(contentService, parserPool, metadataDocumentUuid);
  }

  /** The metadata read from a file. */
  public MetadataProvider createFromFile(File metadataFile) throws MetadataProviderException {
    FilesystemMetadataProvider provider = new FilesystemMetadataProvider(metadataFile);
    provider.setParserPool(parserPool);
    provider.setRequireValidMetadata(true);
    provider.initialize();
    return provider;
  }
}
