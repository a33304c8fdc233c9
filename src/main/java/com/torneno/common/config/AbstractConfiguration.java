package com.torneno.common.config;

import com.torneno.common.AppianVersion;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Base of the settings classes. A namespace such as {@code conf.security} is read from the shipped
 * defaults (classpath {@code conf/security.properties}) overridden by the same file under the
 * settings home ({@code <home>/conf/security.properties}, see {@link ConfigurationLoader}). The home
 * file is re-read when it changes, so every instance sees values set through
 * {@link #setProperty(String, Object)} or edited by hand.
 * <p>
 * Typed getters return the given default when a key is unset (or blank). A value that cannot be
 * converted gives the default with a warning when the configuration allows invalid properties, and
 * an {@link IllegalStateException} otherwise.
 */
public abstract class AbstractConfiguration {
  private static final Logger LOG = Logger.getLogger(AbstractConfiguration.class);

  private final String name;
  private final boolean allowInvalidProperties;
  private final SettingsFile file;
  private Properties properties;
  private long loadedStamp = -1;

  protected AbstractConfiguration(String name, boolean allowInvalidProperties) {
    this(ConfigurationLoader.getHomeDirectory(), name, allowInvalidProperties);
  }

  /** @param home the settings home folder (a {@code file:} URL) instead of the configured one */
  protected AbstractConfiguration(URL home, String name, boolean allowInvalidProperties) {
    this(toFile(home), name, allowInvalidProperties);
  }

  private AbstractConfiguration(File home, String name, boolean allowInvalidProperties) {
    this.name = name;
    this.allowInvalidProperties = allowInvalidProperties;
    this.file = new SettingsFile(name, home);
    getConfiguration();
  }

  private static File toFile(URL home) {
    try {
      return new File(home.toURI());
    } catch (URISyntaxException | IllegalArgumentException e) {
      return new File(home.getPath());
    }
  }

  /** The namespace, e.g. {@code conf.security}. */
  public String getName() {
    return name;
  }

  /** The current values of the namespace (defaults overlaid by the home file). */
  public synchronized Properties getConfiguration() {
    long stamp = file.lastModified();
    if (properties == null || stamp != loadedStamp) {
      properties = file.load();
      loadedStamp = stamp;
    }
    return properties;
  }

  /** The trimmed value, or null when the key is unset. */
  protected String getRaw(String key) {
    String value = getConfiguration().getProperty(key);
    return value == null ? null : value.trim();
  }

  public String getString(String key, String defaultValue) {
    String value = getRaw(key);
    return value == null ? defaultValue : value;
  }

  public String getString(String key) {
    return getString(key, null);
  }

  public int getInt(String key, int defaultValue) {
    String value = getRaw(key);
    if (value == null || value.isEmpty()) {
      return defaultValue;
    }
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      return invalid(key, value, defaultValue);
    }
  }

  public long getLong(String key, long defaultValue) {
    String value = getRaw(key);
    if (value == null || value.isEmpty()) {
      return defaultValue;
    }
    try {
      return Long.parseLong(value);
    } catch (NumberFormatException e) {
      return invalid(key, value, defaultValue);
    }
  }

  /** {@code true}/{@code false} (any case); anything else is invalid. */
  public boolean getBoolean(String key, boolean defaultValue) {
    String value = getRaw(key);
    if (value == null || value.isEmpty()) {
      return defaultValue;
    }
    if ("true".equalsIgnoreCase(value)) {
      return true;
    }
    if ("false".equalsIgnoreCase(value)) {
      return false;
    }
    return invalid(key, value, defaultValue);
  }

  /** The comma-separated values of the key, trimmed, without empty items; the default when unset. */
  public List<String> getList(String key, List<String> defaultValue) {
    String value = getRaw(key);
    if (value == null) {
      return defaultValue;
    }
    List<String> items = new ArrayList<>();
    for (String item : value.split(",")) {
      if (!item.trim().isEmpty()) {
        items.add(item.trim());
      }
    }
    return Collections.unmodifiableList(items);
  }

  /** The version in the key; {@link AppianVersion#emptyVersion} when unset. */
  public AppianVersion getVersion(String key) {
    String value = getRaw(key);
    if (value == null || value.isEmpty()) {
      return AppianVersion.emptyVersion;
    }
    return new AppianVersion(value);
  }

  /**
   * Stores a value in the home file of the namespace (so it overrides the default and survives a
   * restart). A null value removes the override, bringing back the shipped default. Collections
   * are stored comma-separated.
   */
  public synchronized void setProperty(String key, Object value) {
    Properties overrides = file.loadOverrides();
    if (value == null) {
      overrides.remove(key);
    } else {
      overrides.setProperty(key, toText(value));
    }
    file.storeOverrides(overrides);
    properties = null;
    getConfiguration();
  }

  private static String toText(Object value) {
    if (value instanceof Iterable) {
      StringBuilder sb = new StringBuilder();
      for (Object item : (Iterable<?>) value) {
        if (sb.length() > 0) {
          sb.append(',');
        }
        sb.append(item);
      }
      return sb.toString();
    }
    if (value instanceof Object[]) {
      return toText(java.util.Arrays.asList((Object[]) value));
    }
    return String.valueOf(value);
  }

  private <T> T invalid(String key, String value, T defaultValue) {
    String msg = "Invalid value [" + value + "] for " + name + " key " + key;
    if (!allowInvalidProperties) {
      throw new IllegalStateException(msg);
    }
    LOG.warn(msg + "; using the default [" + defaultValue + "]");
    return defaultValue;
  }
}
