// Stand-in for the platform's connected systems credential service (a host, not rebuilt): keeps the
// tokens as the current user's secured values of the external system with the connected system's key.
package com.torneno.connectedsystems;

import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.security.external.ExternalSystem;
import com.torneno.security.external.SecuredAttribute;
import com.torneno.security.external.service.ExternalSystemService;

import java.util.Optional;

import org.apache.log4j.Logger;

/**
 * The external system must have the secured attributes "accessToken", "expiresIn" and
 * "refreshToken"; a value whose attribute is missing, or that is empty, is not stored.
 */
public class ConnectedSystemExternalSystemServiceImpl implements ConnectedSystemExternalSystemService {

  private static final Logger LOG = Logger.getLogger(ConnectedSystemExternalSystemServiceImpl.class);

  static final String ACCESS_TOKEN = "accessToken";
  static final String EXPIRES_IN = "expiresIn";
  static final String REFRESH_TOKEN = "refreshToken";

  private final ExternalSystemService externalSystemService;

  public ConnectedSystemExternalSystemServiceImpl(ExternalSystemService externalSystemService) {
    this.externalSystemService = externalSystemService;
  }

  @Override
  public void persistToken(String key, String accessToken, String expiresInSeconds, String refreshToken)
      throws ObjectNotFoundException {
    ExternalSystem system = externalSystemService.getByKey(key);
    store(system, ACCESS_TOKEN, accessToken);
    store(system, EXPIRES_IN, expiresInSeconds);
    store(system, REFRESH_TOKEN, refreshToken);
  }

  @Override
  public Optional<String> getOAuthAccessToken(String key) {
    return read(key, ACCESS_TOKEN);
  }

  @Override
  public Optional<String> getOAuthRefreshToken(String key) {
    return read(key, REFRESH_TOKEN);
  }

  private void store(ExternalSystem system, String attributeKey, String value) {
    SecuredAttribute attribute = system.findSecuredAttributeByKey(attributeKey);
    if (attribute == null) {
      LOG.warn("The connected system " + system.getKey() + " has no secured attribute " + attributeKey + "; its value is not stored");
      return;
    }
    if (value == null || value.isEmpty()) {
      return;
    }
    externalSystemService.storeUserSecuredValue(attribute, value);
  }

  private Optional<String> read(String key, String attributeKey) {
    ExternalSystem system;
    try {
      system = externalSystemService.getByKey(key);
    } catch (ObjectNotFoundException e) {
      return Optional.empty();
    }
    SecuredAttribute attribute = system.findSecuredAttributeByKey(attributeKey);
    if (attribute == null) {
      return Optional.empty();
    }
    return Optional.ofNullable(externalSystemService.retrieveUserSecuredValuesMap().get(attribute.getId()));
  }
}
