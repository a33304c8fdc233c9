package com.torneno.security.auth.saml;

import com.torneno.suiteapi.content.ContentService;

import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.parse.ParserPool;

/** Builds the metadata provider of an identity-provider metadata document kept in the content store. */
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
}
