package com.torneno.security.auth.saml;

import com.torneno.suite.cfg.SamlConfiguration;

import java.io.File;
import com.torneno.suite.cfg.adminconsole.AdministeredConfiguration;

import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;

/**
 * The identity provider's metadata for one set of SAML settings. The provider of the metadata
 * document is built once and kept until the settings name another document.
 */
public class IdpMetadataService {
  private final MetadataProviderFactory metadataProviderFactory;
  private final AdministeredConfiguration administeredConfiguration;
  /** The document uuid (or file and its time of change) of the loaded metadata. */
  private String loadedUuid;
  private MetadataProvider loaded;

  public IdpMetadataService(MetadataProviderFactory metadataProviderFactory, AdministeredConfiguration administeredConfiguration) {
    this.metadataProviderFactory = metadataProviderFactory;
    this.administeredConfiguration = administeredConfiguration;
  }

  /** The metadata of the document the settings name. */
  public MetadataProvider getMetadataProvider() throws MetadataProviderException {
    Object uuid = administeredConfiguration.getValue(SamlConfiguration.SamlProperty.IdpMetadataUuid);
    if (uuid == null || String.valueOf(uuid).trim().isEmpty()) {
      throw new MetadataProviderException("No identity provider metadata document is configured");
    }
    return getMetadataProvider(String.valueOf(uuid).trim());
  }

  /** The metadata in the given file; read again when the file changes. */
  public synchronized MetadataProvider getMetadataProviderFromFile(File metadataFile) throws MetadataProviderException {
    String key = metadataFile.getAbsolutePath() + "@" + metadataFile.lastModified();
    if (loaded == null || !key.equals(loadedUuid)) {
      loaded = metadataProviderFactory.createFromFile(metadataFile);
      loadedUuid = key;
    }
    return loaded;
  }

  /** The metadata of the given document. */
  public synchronized MetadataProvider getMetadataProvider(String metadataDocumentUuid) throws MetadataProviderException {
    if (loaded == null || !metadataDocumentUuid.equals(loadedUuid)) {
      loaded = metadataProviderFactory.create(metadataDocumentUuid);
      loadedUuid = metadataDocumentUuid;
    }
    return loaded;
  }
}
