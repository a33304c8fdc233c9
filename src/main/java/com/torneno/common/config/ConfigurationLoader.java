package com.torneno.common.config;

import java.io.File;

/**
 * Where the settings live. The home folder is the system property {@value #HOME_PROPERTY}, else the
 * environment variable {@value #HOME_ENV}, else the folder {@code home} under the working
 * directory. Setting overrides are in {@code <home>/conf/}; the data folder (database, key store,
 * mail...) is the {@value #DATA_DIR_KEY} setting of {@code conf.suite}, else {@code <home>/data}.
 */
public final class ConfigurationLoader {
  public static final String HOME_PROPERTY = "security.home";
  public static final String HOME_ENV = "SECURITY_HOME";
  /** Key in conf.suite that moves the data folder. */
  public static final String DATA_DIR_KEY = "data.dir";

  private ConfigurationLoader() {
  }

  /** The settings home folder (it need not exist). */
  public static File getHomeDirectory() {
    String home = System.getProperty(HOME_PROPERTY);
    if (home == null || home.trim().isEmpty()) {
      home = System.getenv(HOME_ENV);
    }
    if (home == null || home.trim().isEmpty()) {
      home = "home";
    }
    return new File(home.trim()).getAbsoluteFile();
  }

  /** The data folder: the conf.suite setting {@value #DATA_DIR_KEY}, else {@code <home>/data}. */
  public static File getDataDirectory() {
    String dir = new SettingsFile("conf.suite", getHomeDirectory()).load().getProperty(DATA_DIR_KEY);
    if (dir == null || dir.trim().isEmpty()) {
      return new File(getHomeDirectory(), "data");
    }
    File f = new File(dir.trim());
    return f.isAbsolute() ? f : new File(getHomeDirectory(), dir.trim());
  }

  /** The class loader that loaded the application's classes (used to run code with the web app's classes visible). */
  public static ClassLoader getWebAppClassLoader() {
    return ConfigurationLoader.class.getClassLoader();
  }
}
