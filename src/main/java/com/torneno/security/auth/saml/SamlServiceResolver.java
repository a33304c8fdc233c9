package com.torneno.security.auth.saml;

import com.torneno.common.CastUtil;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.xml.namespace.QName;

import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.metadata.Endpoint;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;

/**
 * Utility class for managing requests for SAML 2.0 endpoint information based on details from metadata.
 */
public class SamlServiceResolver {

  /**
   * Order sets preference: a POST endpoint is returned over a Redirect one, whatever their order
   * in the metadata.
   */
  public static final ImmutableList<String> ACCEPTABLE_BINDING_TYPES = ImmutableList.<String>builder()
      .add(SAMLConstants.SAML2_POST_BINDING_URI)
      .add(SAMLConstants.SAML2_REDIRECT_BINDING_URI)
      .build();

  private MetadataProvider metadataProvider;

  public SamlServiceResolver(MetadataProvider metadataProvider) {
    this.metadataProvider = metadataProvider;
  }

  /**
   * Retrieves the endpoint of the type specified which is contained in the metadata. This will return either
   * a {@link org.opensaml.saml2.metadata.SingleSignOnService} or a {@link org.opensaml.saml2.metadata.SingleLogoutService}
   *
   * Supports POST or Redirect binding types.
   *
   * @param entityId - The configured IDP Entity Id.
   * @param serviceType - The {@link QName} of the endpoint to retrieve
   * @return - The endpoint of the specified type, if it is available in the metadata. Null otherwise.
   * @throws MetadataProviderException
   */
  @SuppressWarnings("unchecked")
  public <T extends Endpoint> T resolve(String entityId, QName serviceType)
      throws MetadataProviderException {

    // Without a metadata provider no endpoint can be resolved, so callers get null.
    if (metadataProvider == null) {
      return null;
    }
    // Only the IdP role that declares SAML 2.0 protocol support is consulted.
    IDPSSODescriptor idpSsoDescriptor = (IDPSSODescriptor) metadataProvider.getRole(entityId, IDPSSODescriptor.DEFAULT_ELEMENT_NAME, SAMLConstants.SAML20P_NS);
    if (idpSsoDescriptor == null) {
      return null;
    }
    List<Endpoint> serviceList = idpSsoDescriptor.getEndpoints(serviceType);

    // Null means no endpoint was found. It is also returned below when every endpoint uses a
    // binding outside ACCEPTABLE_BINDING_TYPES.
    if (serviceList == null || serviceList.size() == 0) {
      return null;
    }

    for (String acceptableBindingType : ACCEPTABLE_BINDING_TYPES) {
      for (Endpoint endpoint : serviceList) {
        if (endpoint.getBinding().equals(acceptableBindingType)) {
          return (T) CastUtil.cast(endpoint);
        }
      }
    }

    return null;
  }
}
