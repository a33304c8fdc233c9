// Stand-in for the platform's embedded interface theme (a host, not rebuilt).
package com.torneno.embedded;

import java.util.Collections;
import java.util.List;

/** A named set of styles that embedded interfaces may use. */
public class EmbeddedSailTheme {

  private final String themeIdentifier;
  private final List<EmbeddedSailStyle> styles;

  public EmbeddedSailTheme(String themeIdentifier, List<EmbeddedSailStyle> styles) {
    this.themeIdentifier = themeIdentifier;
    this.styles = Collections.unmodifiableList(styles);
  }

  public String getThemeIdentifier() {
    return themeIdentifier;
  }

  public Iterable<EmbeddedSailStyle> getEmbeddedSailStyles() {
    return styles;
  }
}
