// Stand-in for the platform's embedded interface theme style (a host, not rebuilt).
package com.torneno.embedded;

/** One style of a theme: a style key such as "accentColor" and its CSS value. */
public class EmbeddedSailStyle {

  private final String name;
  private final String value;

  public EmbeddedSailStyle(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
