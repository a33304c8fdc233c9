/*
 * Holds one named cache's entries in a concurrent map that threads can read and write at once.
 */
package com.torneno.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A named in-memory cache of key/value pairs (null keys and values are not stored). */
public class Cache {
  private final String name;
  private final Map<Object, Object> entries = new ConcurrentHashMap<>();

  public Cache(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public Object get(Object key) {
    // ConcurrentHashMap throws on a null key, so a null key reads as absent instead.
    return key == null ? null : entries.get(key);
  }

  public void put(Object key, Object value) {
    if (key == null) {
      return;
    }
    // The map cannot hold null values, so storing null removes the key; a later get gives null, as
    // for a key never stored.
    if (value == null) {
      entries.remove(key);
    } else {
      entries.put(key, value);
    }
  }

  public Object remove(Object key) {
    return key == null ? null : entries.remove(key);
  }

  public void clear() {
    entries.clear();
  }

  public int size() {
    return entries.size();
  }
}
