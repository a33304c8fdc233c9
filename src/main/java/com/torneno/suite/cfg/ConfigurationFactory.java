package com.torneno.suite.cfg;

import com.torneno.cache.Cache;
import com.torneno.cache.CacheManager;

/**
 * Hands out the configuration objects: one instance per class, made with the class's public
 * no-argument constructor on first use and kept in the cache {@value #CACHE_NAME} (clearing that
 * cache, e.g. by {@code /cors/refresh}, makes the next call build fresh instances).
 */
public final class ConfigurationFactory {
  public static final String CACHE_NAME = "administeredConfiguration";

  private ConfigurationFactory() {
  }

  private static Cache cache() {
    return CacheManager.getInstance().getCacheFactory().createCache(CACHE_NAME);
  }

  public static <T> T getConfiguration(Class<T> type) {
    Cache cache = cache();
    synchronized (ConfigurationFactory.class) {
      Object config = cache.get(type);
      if (config == null) {
        try {
          config = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
          throw new IllegalStateException("Cannot create the configuration " + type.getName(), e);
        }
        cache.put(type, config);
      }
      return type.cast(config);
    }
  }

  /** Puts a ready-made instance in place of the one this factory would build. */
  public static <T> void setConfiguration(Class<T> type, T config) {
    cache().put(type, config);
  }
}
