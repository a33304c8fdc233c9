/*
 * Finds the plugin key for the current thread's context class loader by asking two config objects
 * in turn. The smart-node schema config is asked first; if it returns null, the
 * expression-functions config answers, and its result, possibly null, is returned.
 */
package com.torneno.security.external;

import com.torneno.common.config.ConfigObjectRepository;
import com.torneno.process.admin.LoadSmartNodeACSchemas;
import com.torneno.process.expression.ExpressionFunctionsConfig;

public class PluginKeyProviderImpl implements PluginKeyProvider {

  @Override
  public String getPluginKey() {
    ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
    LoadSmartNodeACSchemas smartNodeAcSchemaConfig = (LoadSmartNodeACSchemas) ConfigObjectRepository.getConfigObject(LoadSmartNodeACSchemas.class);
    ExpressionFunctionsConfig expressionConfig = (ExpressionFunctionsConfig) ConfigObjectRepository.getConfigObject(ExpressionFunctionsConfig.class);

    // A key from the first config wins even if the second config also knows this class loader.
    String currentPluginKey = smartNodeAcSchemaConfig.getPluginKey(contextClassLoader);
    if(currentPluginKey != null) {
      return currentPluginKey;
    }
    return expressionConfig.getPluginKey(contextClassLoader);
  }
}
