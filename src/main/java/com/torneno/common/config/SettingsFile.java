package com.torneno.common.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * One settings namespace on disk: {@code conf.security} is the classpath resource
 * {@code conf/security.properties} (shipped defaults) overlaid by {@code <home>/conf/security.properties}.
 * Files are read as UTF-8.
 */
final class SettingsFile {
  private final String namespace;
  private final File home;

  SettingsFile(String namespace, File home) {
    this.namespace = namespace;
    this.home = home;
  }

  /** {@code conf.security} -> {@code conf/security.properties}. */
  static String relativePath(String namespace) {
    return namespace.replace('.', '/') + ".properties";
  }

  File overrideFile() {
    return new File(home, relativePath(namespace));
  }

  /** The shipped defaults overlaid by the home file. */
  Properties load() {
    Properties props = new Properties();
    ClassLoader cl = SettingsFile.class.getClassLoader();
    URL defaults = cl.getResource(relativePath(namespace));
    if (defaults != null) {
      try (InputStream in = defaults.openStream(); Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
        props.load(r);
      } catch (IOException e) {
        throw new UncheckedIOException("Cannot read " + defaults, e);
      }
    }
    props.putAll(loadOverrides());
    return props;
  }

  /** Only the values of the home file (empty when it does not exist). */
  Properties loadOverrides() {
    Properties props = new Properties();
    File f = overrideFile();
    if (f.isFile()) {
      try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
        props.load(r);
      } catch (IOException e) {
        throw new UncheckedIOException("Cannot read " + f, e);
      }
    }
    return props;
  }

  /** Changes when the home file is written (time to the file system's precision, and size); 0 when there is none. */
  long lastModified() {
    File f = overrideFile();
    if (!f.isFile()) {
      return 0L;
    }
    try {
      java.time.Instant t = Files.getLastModifiedTime(f.toPath()).toInstant();
      return ((t.getEpochSecond() * 1_000_000_000L + t.getNano()) * 31 + f.length()) | 1L;
    } catch (IOException e) {
      return f.lastModified() * 31 + f.length() + 1;
    }
  }

  /** Writes the home file with the given overrides. */
  void storeOverrides(Properties overrides) {
    File f = overrideFile();
    File dir = f.getParentFile();
    if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
      throw new UncheckedIOException(new IOException("Cannot create " + dir));
    }
    try (Writer w = new OutputStreamWriter(Files.newOutputStream(f.toPath()), StandardCharsets.UTF_8)) {
      overrides.store(w, "Settings of " + namespace + " (overrides the shipped defaults)");
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot write " + f, e);
    }
  }
}
