/*
 * Wraps one external system and routes the current user's credential reads, writes and clears to
 * the ExternalSystemService. A read walks the system's attributes and fetches each stored value. A
 * write looks up each incoming key on the system and stores its value. Clearing is handed to the
 * service with the whole system.
 */
package com.torneno.security.external;

import com.appian.logging.AppianLogger;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.security.external.service.ExternalSystemService;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

public class ExternalSystemFacadeImpl implements ExternalSystemFacade {
  private static final AppianLogger LOG = AppianLogger.getLogger(ExternalSystemFacade.class);

  private final ExternalSystem externalSystem;
  private final ExternalSystemService externalSystemService;

  public ExternalSystemFacadeImpl(ExternalSystemService externalSystemService, ExternalSystem externalSystem) {
    // Both collaborators are required: Guava's checkNotNull throws NullPointerException during
    // construction if either argument is null.
    this.externalSystem = Preconditions.checkNotNull(externalSystem);
    this.externalSystemService = Preconditions.checkNotNull(externalSystemService);
  }

  @Override
  public String getKey() {
    return externalSystem.getKey();
  }

  @Override
  public String getName() {
    return externalSystem.getName();
  }

  @Override
  public ThirdPartyCredentials getUserCredentials() {
    ThirdPartyCredentialsImpl.Builder builder = ThirdPartyCredentialsImpl.getBuilder();
    String value;
    // One value is added per attribute, in attribute order, so the result has as many entries as
    // the system has attributes. For example, with three attributes where the second lookup throws
    // an unexpected exception, the result holds the first and third values, an empty second value,
    // and the error flag set.
    for (SecuredAttribute attribute : externalSystem.getAttributes()) {
      try {
        value = Strings.nullToEmpty(externalSystemService.retrieveUserSecuredValueByAttributeId(attribute.getId()));
      } catch (ObjectNotFoundException e) {
        value = "";
      } catch (Exception e) {
        // Process can continue if user secured value retrieval encounters an error
        builder.setErrorOccurred(true);
        LOG.error(e, "Error retrieving User Credential: " + attribute);
        value = "";
      }
      builder.addValue(attribute, value);
    }
    return builder.build();
  }

  @Override
  public void updateUserCredentials(ThirdPartyCredentials credentials) {
    SecuredAttribute securedAttribute;
    String key;
    for (SecuredAttributeValue securedAttributeValue : credentials) {
      key = securedAttributeValue.getKey();
      securedAttribute = externalSystem.findSecuredAttributeByKey(key);
      externalSystemService.storeUserSecuredValue(securedAttribute, securedAttributeValue.getValue());
    }
  }

  @Override
  public void clearUserCredentials() {
    externalSystemService.clearUserSecuredValuesForCurrentUser(externalSystem);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    sb.append("ExternalSystemFacadeImpl");
    sb.append(" externalSystem=");
    sb.append(externalSystem);
    sb.append("]");
    return sb.toString();
  }
}
