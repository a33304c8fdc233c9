package com.torneno.suiteapi.security.external;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;

import java.util.Map;

/**
 * The secure credentials store as plugins see it: the decrypted values of one external system,
 * named by its key, by attribute key.
 */
public interface SecureCredentialsStore {

  /** The system-wide values; attributes with no value are left out. */
  Map<String, String> getSystemSecuredValues(String externalSystemKey)
      throws InsufficientPrivilegesException, ObjectNotFoundException;

  /** The current user's values; attributes with no value are left out. */
  Map<String, String> getUserSecuredValues(String externalSystemKey)
      throws InsufficientPrivilegesException, ObjectNotFoundException;
}
