package com.torneno.common.config.persistence;

import com.torneno.common.config.AbstractConfiguration;

/**
 * Keeps configuration records in the settings home (namespace {@value #NAMESPACE}): for each key
 * its value as text ({@code ""} for null) and {@code <key>.lastModified}, the time of the last
 * change.
 */
public class ConfigService {
  public static final String NAMESPACE = "conf.config-records";
  private static final String LAST_MODIFIED = ".lastModified";

  private final Records records = new Records();

  /** Stores the record, stamping it with the current time. */
  public synchronized void createOrUpdate(Config config) {
    long now = System.currentTimeMillis();
    records.setProperty(config.getKey(), config.getValue() == null ? "" : String.valueOf(config.getValue()));
    records.setProperty(config.getKey() + LAST_MODIFIED, now);
    config.setLastModified(now);
  }

  /** The record of the key, or null when none was stored (the value comes back as text, null if empty). */
  public Config get(String key) {
    String value = records.getString(key, null);
    if (value == null) {
      return null;
    }
    return new Config(key, value.isEmpty() ? null : value, records.getLong(key + LAST_MODIFIED, 0L));
  }

  private static final class Records extends AbstractConfiguration {
    Records() {
      super(NAMESPACE, true);
    }
  }
}
