package com.torneno.security.auth.saml;

import com.torneno.suite.cfg.SamlConfiguration;

import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.security.MetadataCredentialResolver;
import org.opensaml.xml.security.CriteriaSet;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.security.credential.CredentialResolver;

/**
 * This implementation exists to enable Certificate Rotation when using SAMLv2 identity federation.
 *
 * When the configured idp metadata document changes, the credential source for the IDP is reloaded
 * to reflect the new configuration.
 *
 * This implementation of the {@link CredentialResolver} interface is basically a decorator type pattern around the
 * OpenSAML {@link MetadataCredentialResolver} implementation.
 */
public class AppianMetadataCredentialResolver implements CredentialResolver {

    /**
     * Snapshot of the metadata uuid at construction, compared against the live configuration on
     * every resolve.
     */
    private final SamlConfiguration samlConfiguration;
    private final String idpMetadataUuid;
    /**
     * Stays null if the provider could not be loaded at construction.
     */
    private CredentialResolver metadataCredentialResolver;

    public AppianMetadataCredentialResolver(SamlConfiguration samlConfiguration) {
        this.samlConfiguration = samlConfiguration;
        this.idpMetadataUuid = samlConfiguration.getIdpMetadataUuid();
        // Load failures are swallowed here and yield null, so construction never throws for bad
        // metadata.
        MetadataProvider idpMetadataProvider = getIdpMetadataProvider(samlConfiguration);
        if (idpMetadataProvider != null) {
            metadataCredentialResolver = new MetadataCredentialResolver(idpMetadataProvider);
        }
    }

    @Override
    public Iterable<Credential> resolve(CriteriaSet criteriaSet) throws org.opensaml.xml.security.SecurityException {
        return getMetadataCredentialResolver().resolve(criteriaSet);
    }

    @Override
    public Credential resolveSingle(CriteriaSet criteriaSet) throws org.opensaml.xml.security.SecurityException {
        return getMetadataCredentialResolver().resolveSingle(criteriaSet);
    }

    /**
     * Called on every resolve, so certificate changes take effect without restarting.
     */
    private CredentialResolver getMetadataCredentialResolver() {
        //if a new idpMetadataUuid has been provided then we must load and process that document as the new credential source
        if(metadataCredentialResolver == null || idpMetadataUuid == null || !idpMetadataUuid.equals(samlConfiguration.getIdpMetadataUuid())){
            // Rebuilds whenever no resolver is loaded yet or the snapshot uuid is null or differs from the configured one. The
            // snapshot itself is final, so a changed configuration rebuilds on every call.
            MetadataProvider idpMetadataProvider;
            try {
                idpMetadataProvider = samlConfiguration.getIdpMetadataProvider();
            } catch (MetadataProviderException e) {
                throw new IllegalStateException("Unable to load IdP metadata provider", e);
            }
            metadataCredentialResolver = new MetadataCredentialResolver(idpMetadataProvider);
        }
        return metadataCredentialResolver;
    }

    private MetadataProvider getIdpMetadataProvider(SamlConfiguration samlConfiguration){
        try {
            return samlConfiguration.getIdpMetadataProvider();
        } catch (MetadataProviderException e) {
            // A MetadataProviderException is mapped to null so callers decide how to handle
            // missing metadata.
            return null;
        }
    }
}
