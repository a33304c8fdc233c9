/*
 * Exposes stored credentials for an external system as key-to-value maps: one for values shared by
 * the system and one for the current user's values. Both methods find the system by its unique key
 * through ExternalSystemService, walk its secured attributes and fetch each value by attribute id,
 * so a system with n attributes costs n lookups. Attributes with no stored value are left out, so
 * a map can be smaller than the attribute list, or empty.
 */
package com.torneno.security.external.service.impl;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.security.external.ExternalSystem;
import com.torneno.security.external.SecureCredentialsStoreInternal;
import com.torneno.security.external.SecuredAttribute;
import com.torneno.security.external.service.ExternalSystemService;
import com.torneno.suiteapi.security.external.SecureCredentialsStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecureCredentialsStoreImpl implements SecureCredentialsStore, SecureCredentialsStoreInternal {

  private final ExternalSystemService externalSystemService;

  public SecureCredentialsStoreImpl(ExternalSystemService externalSystemService) {
    this.externalSystemService = externalSystemService;
  }

  @Override
  public Map<String,String> getSystemSecuredValues(String externalSystemUniqueKey)
      throws InsufficientPrivilegesException, ObjectNotFoundException {

    ExternalSystem externalSystem = externalSystemService.getByKey(externalSystemUniqueKey);
    List<SecuredAttribute> attributes = externalSystem.getAttributes();
    Map<String, String> systemSecuredKeyValues = new HashMap<String, String>();

    for (SecuredAttribute attribute : attributes) {
      String systemSecuredValue = externalSystemService.retrieveSystemSecuredValueByAttributeId(attribute.getId());
      if (systemSecuredValue != null) {
        // If two attributes share a key, the later one in list order overwrites the earlier. For
        // example, attributes [a, b] both keyed "token" leave only b's value.
        systemSecuredKeyValues.put(attribute.getKey(), systemSecuredValue);
      }
    }

    return systemSecuredKeyValues;
  }

  @Override
  public Map<String,String> getUserSecuredValues(String externalSystemUniqueKey)
      throws InsufficientPrivilegesException, ObjectNotFoundException {

    ExternalSystem externalSystem = externalSystemService.getByKey(externalSystemUniqueKey);
    List<SecuredAttribute> attributes = externalSystem.getAttributes();
    Map<String, String> userSecuredKeyValues = new HashMap<String, String>();

    for (SecuredAttribute attribute : attributes) {
      // No user is passed here; the service call takes only the attribute id, so the service
      // decides which user's value comes back.
      String userSecuredValue = externalSystemService.retrieveUserSecuredValueByAttributeId(attribute.getId());
      if (userSecuredValue != null) {
        userSecuredKeyValues.put(attribute.getKey(), userSecuredValue);
      }
    }

    return userSecuredKeyValues;
  }

}
