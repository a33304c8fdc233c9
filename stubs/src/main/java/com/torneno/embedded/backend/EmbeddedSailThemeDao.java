// Stand-in for the platform's embedded theme store (a host, not rebuilt).
package com.torneno.embedded.backend;

public interface EmbeddedSailThemeDao {

  /** How much of a theme to load. */
  enum View {
    /** The theme with all its styles. */
    Full
  }
}
