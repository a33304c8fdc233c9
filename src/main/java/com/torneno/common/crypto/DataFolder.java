package com.torneno.common.crypto;

import java.io.File;

/**
 * The data folder of the settings convention: {@code <home>/data}, where home is the system
 * property {@code security.home}, else the environment variable {@code SECURITY_HOME}, else the
 * folder {@code home} under the working directory.
 */
final class DataFolder {

  private DataFolder() {
  }

  static File get() {
    String home = System.getProperty("security.home");
    if (home == null || home.isEmpty()) {
      home = System.getenv("SECURITY_HOME");
    }
    if (home == null || home.isEmpty()) {
      home = "home";
    }
    return new File(home, "data");
  }
}
