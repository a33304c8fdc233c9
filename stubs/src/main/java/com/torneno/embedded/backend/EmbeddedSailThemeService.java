// Stand-in for the platform's embedded theme service (a host, not rebuilt): reads the themes from
// <home>/data/themes, one file "<theme identifier>.properties" of style key = CSS value per theme.
package com.torneno.embedded.backend;

import com.torneno.embedded.EmbeddedSailStyle;
import com.torneno.embedded.EmbeddedSailTheme;
import com.torneno.common.config.ConfigurationLoader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

public class EmbeddedSailThemeService {

  private static final String SUFFIX = ".properties";

  private final Path folder;

  public EmbeddedSailThemeService() {
    this(ConfigurationLoader.getDataDirectory().toPath().resolve("themes"));
  }

  public EmbeddedSailThemeService(Path folder) {
    this.folder = folder;
  }

  /** The theme with the given identifier, or null if there is none. */
  public EmbeddedSailTheme get(String themeIdentifier, EmbeddedSailThemeDao.View view) throws IOException {
    if (themeIdentifier.contains("/") || themeIdentifier.contains("\\")) {
      return null;
    }
    Path file = folder.resolve(themeIdentifier + SUFFIX);
    return Files.isRegularFile(file) ? read(themeIdentifier, file) : null;
  }

  /** All themes, by identifier. */
  public Collection<EmbeddedSailTheme> getAll(EmbeddedSailThemeDao.View view) throws IOException {
    List<EmbeddedSailTheme> themes = new ArrayList<>();
    if (!Files.isDirectory(folder)) {
      return themes;
    }
    TreeSet<String> ids = new TreeSet<>();
    try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*" + SUFFIX)) {
      for (Path f : files) {
        String n = f.getFileName().toString();
        ids.add(n.substring(0, n.length() - SUFFIX.length()));
      }
    }
    for (String id : ids) {
      themes.add(read(id, folder.resolve(id + SUFFIX)));
    }
    return themes;
  }

  private static EmbeddedSailTheme read(String id, Path file) throws IOException {
    Properties p = new Properties();
    try (InputStream in = Files.newInputStream(file)) {
      p.load(in);
    }
    List<EmbeddedSailStyle> styles = new ArrayList<>();
    for (String key : new TreeSet<>(p.stringPropertyNames())) {
      styles.add(new EmbeddedSailStyle(key, p.getProperty(key)));
    }
    return new EmbeddedSailTheme(id, styles);
  }
}
