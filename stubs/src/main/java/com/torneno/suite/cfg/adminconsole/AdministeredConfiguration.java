// Stand-in for the admin console's editable settings (a host, not rebuilt): keeps one namespace's
// values and saves them to <home>/data/admin/<namespace>.properties.
package com.torneno.suite.cfg.adminconsole;

import com.torneno.common.config.ConfigurationLoader;
import com.torneno.suiteapi.type.TypedValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Settings changed through the admin console. A property is named by an enum constant (its name
 * is the key) or by a key string. Values are kept as given and saved as text; after a restart they
 * read back as text.
 */
public class AdministeredConfiguration {

  private final Path file;
  private final Map<String, Object> values = new LinkedHashMap<>();

  public AdministeredConfiguration(String namespace) {
    this(ConfigurationLoader.getDataDirectory().toPath().resolve("admin").resolve(namespace + ".properties"));
  }

  public AdministeredConfiguration(Path file) {
    this.file = file;
    if (Files.isRegularFile(file)) {
      Properties p = new Properties();
      try (InputStream in = Files.newInputStream(file)) {
        p.load(in);
      } catch (IOException e) {
        throw new IllegalStateException("Cannot read " + file, e);
      }
      for (String key : p.stringPropertyNames()) {
        values.put(key, p.getProperty(key));
      }
    }
  }

  public synchronized Object getValue(Object property) {
    return values.get(key(property));
  }

  public synchronized void setValue(Object property, Object value) {
    put(key(property), value);
  }

  public synchronized void setValueFromString(Object property, String value) {
    put(key(property), value);
  }

  public synchronized void setTypedValue(String key, TypedValue value) {
    put(key, value == null ? null : value.getValue());
  }

  private void put(String key, Object value) {
    if (value == null) {
      values.remove(key);
    } else {
      values.put(key, value);
    }
    save();
  }

  private void save() {
    Properties p = new Properties();
    values.forEach((k, v) -> p.setProperty(k, String.valueOf(v)));
    try {
      Files.createDirectories(file.getParent());
      try (OutputStream out = Files.newOutputStream(file)) {
        p.store(out, null);
      }
    } catch (IOException e) {
      throw new IllegalStateException("Cannot write " + file, e);
    }
  }

  private static String key(Object property) {
    return property instanceof Enum ? ((Enum<?>) property).name() : String.valueOf(property);
  }
}
