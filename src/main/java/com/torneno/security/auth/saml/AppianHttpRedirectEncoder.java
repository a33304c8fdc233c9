package com.torneno.security.auth.saml;

import org.opensaml.saml2.binding.encoding.HTTPRedirectDeflateEncoder;
import org.opensaml.ws.message.encoder.MessageEncodingException;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.security.SecurityConfiguration;
import org.opensaml.xml.security.credential.Credential;

/**
 * This class does the same thing as {@link HTTPRedirectDeflateEncoder} with the exception of the getSignatureAlgorithmURI method.
 * This class can set a signature algorithm based on the key used to sign the SAML messages.
 */
public class AppianHttpRedirectEncoder extends HTTPRedirectDeflateEncoder {
    /**
     * Picks the signature algorithm from the signing credential instead of a fixed value.
     */
    private SignatureAlgorithmRetriever signatureAlgorithmRetriever;

    public AppianHttpRedirectEncoder(SignatureAlgorithmRetriever signatureAlgorithmRetriever) {
        this.signatureAlgorithmRetriever = signatureAlgorithmRetriever;
    }

    /** {@inheritDoc} */
    protected String getSignatureAlgorithmURI(Credential signingCredential, SecurityConfiguration config)
        throws MessageEncodingException {

        // A null configuration argument falls back to OpenSAML's global security configuration, so
        // the retriever always receives a non-null config.
        SecurityConfiguration securityConfig;
        if (config != null) {
            securityConfig = config;
        } else {
            securityConfig = Configuration.getGlobalSecurityConfiguration();
        }

        return signatureAlgorithmRetriever.getSignatureAlgorithm(signingCredential, securityConfig);
    }
}
