/*
 * Decides whether a plugin may act on an external system. The single call argument is taken as the
 * system key, the system is looked up, and access is granted only when the system's allowed-plugin
 * set contains the plugin key. A missing system or an empty allowed set means refusal, reported by
 * throwing rather than by returning false.
 */
package com.torneno.security.external;

import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.security.external.service.ExternalSystemService;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.common.base.Preconditions;

import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public class ScsSecurityChecker implements SecurityChecker {

  private ExternalSystemService externalSystemService;

  public ScsSecurityChecker(ExternalSystemService externalSystemService) {
    this.externalSystemService = externalSystemService;
  }

  @Override
  public boolean checkPermissions(String pluginKey, Object[] args) {
    Preconditions.checkNotNull(args);
    // Exactly one argument is required, otherwise IllegalArgumentException; a non-String argument
    // fails the cast with ClassCastException.
    Preconditions.checkArgument(args.length == 1);
    String externalSystemKey = (String) args[0];

    if (!checkPermissionsFor(externalSystemKey, pluginKey)) {
      throw new AppianRuntimeException(ErrorCode.PLUGIN_SECURITY_EXCEPTION, new Object[] {pluginKey, externalSystemKey});
    }
    return true;
  }

  private boolean checkPermissionsFor(String externalSystemKey, String pluginKey) {
    try {
      ExternalSystem system = externalSystemService.getByKey(externalSystemKey);
      Set<String> pluginKeyList = system.getAllowedPlugins();
      // A null or empty allowed set denies every plugin.
      if (CollectionUtils.isEmpty(pluginKeyList)) {
        return false;
      }
      return pluginKeyList.contains(pluginKey);
    } catch(ObjectNotFoundException e) {
      // An unknown system key is a refusal, not an error of its own.
      return false;
    }
  }
}
