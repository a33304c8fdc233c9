package com.torneno.common.config.persistence;

/** A recorded configuration value: its full key (e.g. {@code conf.userStartPages.START_PAGES}), value and time of the last change. */
public class Config {
  private final String key;
  private final Object value;
  private long lastModified;

  public Config(String key, Object value) {
    this.key = key;
    this.value = value;
  }

  Config(String key, Object value, long lastModified) {
    this(key, value);
    this.lastModified = lastModified;
  }

  public String getKey() {
    return key;
  }

  /** May be null (a record that only marks a change). */
  public Object getValue() {
    return value;
  }

  /** Epoch milliseconds of the last {@link ConfigService#createOrUpdate}; 0 before it is stored. */
  public long getLastModified() {
    return lastModified;
  }

  void setLastModified(long lastModified) {
    this.lastModified = lastModified;
  }
}
