package com.torneno.security.external;

import com.torneno.suite.cfg.PluginManagementConfiguration;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * Implementation for use in EncryptionService API. Checks pluginKey against pluginList.
 */
public class EncryptionServiceSecurityChecker implements SecurityChecker {
  private final PluginManagementConfiguration pluginManagementConfiguration;

  public EncryptionServiceSecurityChecker(PluginManagementConfiguration pluginManagementConfiguration) {
    this.pluginManagementConfiguration = pluginManagementConfiguration;
  }

  /**
   * Only pluginKeys that are in PluginManagementConfiguration.getPluginList() are allowed to access SecureValueCrypto for performing encryption and decryption
   *
   * @param pluginKey the pluginKey to be checked against PluginManagementConfiguration.getPluginList().
   * @param args      not used here
   * @return true if pluginKey can be found in PluginManagementConfiguration.getPluginList()
   * @throws AppianRuntimeException if pluginKey is not in the whitelist
   */
  @Override
  public boolean checkPermissions(String pluginKey, Object[] args) {
    Set<String> pluginKeyList = pluginManagementConfiguration.getPluginList();
    // A null or empty plugin list denies every key. The method never returns false: a key that is
    // not listed throws, so callers need not check the boolean.
    if (!CollectionUtils.isEmpty(pluginKeyList) && pluginKeyList.contains(pluginKey)) {
      return true;
    }
    throw new AppianRuntimeException(ErrorCode.ENCRYPTIONAPI_SECURITY_EXCEPTION, pluginKey);
  }
}
