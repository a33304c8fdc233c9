package com.torneno.ag;

import com.torneno.suiteapi.personalization.CachedCredentials;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Keeps each user's group memberships once read, until the entry is cleared (at sign-in and when
 * the user's memberships change).
 */
public final class GroupServiceJavaImpl {
  private static final Map<String, CachedCredentials> CACHE = new ConcurrentHashMap<>();

  private GroupServiceJavaImpl() {
  }

  public static CachedCredentials getCachedCredentials(String username, Supplier<CachedCredentials> loader) {
    return CACHE.computeIfAbsent(username, key -> loader.get());
  }

  public static void clearCacheEntry(String username) {
    CACHE.remove(username);
  }
}
