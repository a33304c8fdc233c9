package com.torneno.security.auth.saml;

import com.torneno.suite.cfg.SamlConfiguration;
import com.google.common.collect.ImmutableMap;

import javax.xml.namespace.QName;

import org.opensaml.common.binding.encoding.SAMLMessageEncoder;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.metadata.Endpoint;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.Configuration;

/**
 * Finds where and how a message goes to the identity provider: the endpoint of a service (single
 * sign-on, single logout) and the encoder of that endpoint's binding.
 */
public class MessageEncoderResolver {
  private final SamlConfiguration samlConfig;
  private final ImmutableMap<String, SAMLMessageEncoder> messageEncoderMap;

  public MessageEncoderResolver(SamlConfiguration samlConfig, ImmutableMap<String, SAMLMessageEncoder> messageEncoderMap) {
    this.samlConfig = samlConfig;
    this.messageEncoderMap = messageEncoderMap;
  }

  /**
   * The identity provider's endpoint of the service at the given address: the binding is the one
   * its metadata prefers for that service (HTTP-Redirect when the metadata names none).
   */
  public Endpoint resolveEndpoint(QName serviceType, String location) throws MetadataProviderException {
    Endpoint fromMetadata = new SamlServiceResolver(samlConfig.getIdpMetadataProvider())
        .resolve(samlConfig.getIdpEntityId(), serviceType);
    Endpoint endpoint = (Endpoint) Configuration.getBuilderFactory().getBuilder(serviceType).buildObject(serviceType);
    endpoint.setBinding(fromMetadata == null ? SAMLConstants.SAML2_REDIRECT_BINDING_URI : fromMetadata.getBinding());
    boolean configured = location != null && !location.isEmpty();
    endpoint.setLocation(configured || fromMetadata == null ? location : fromMetadata.getLocation());
    return endpoint;
  }

  public SAMLMessageEncoder resolve(Endpoint endpoint) {
    SAMLMessageEncoder encoder = messageEncoderMap.get(endpoint.getBinding());
    if (encoder == null) {
      throw new IllegalArgumentException("No encoder for the binding " + endpoint.getBinding());
    }
    return encoder;
  }
}
