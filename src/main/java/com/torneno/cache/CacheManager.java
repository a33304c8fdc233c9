package com.torneno.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The caches of the process, by name. {@link #getCache} gives null for a name never created. */
public final class CacheManager {
  private static final CacheManager INSTANCE = new CacheManager();

  private final Map<String, Cache> caches = new ConcurrentHashMap<>();
  private final CacheFactory cacheFactory = new CacheFactory();

  private CacheManager() {
  }

  public static CacheManager getInstance() {
    return INSTANCE;
  }

  public Cache getCache(String name) {
    return caches.get(name);
  }

  public CacheFactory getCacheFactory() {
    return cacheFactory;
  }

  /** Creates and registers caches; creating a name that exists gives the existing cache. */
  public final class CacheFactory {
    private CacheFactory() {
    }

    public Cache createCache(String name) {
      return caches.computeIfAbsent(name, Cache::new);
    }
  }
}
