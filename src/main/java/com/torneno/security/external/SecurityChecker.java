package com.torneno.security.external;

import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;

/**
 * Check permission for third party plugins
 */
public interface SecurityChecker {

  /**
   * Throws exception if no permission found
   */
  boolean checkPermissions(String pluginKey, Object[] args)
      throws AppianRuntimeException;
}
