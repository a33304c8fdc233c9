// Stand-in for the platform's theme style types (a host, not rebuilt).
package com.appian.css.theme;

public enum ConfigurableStyleType {
  COLOR,
  FONT_WEIGHT,
  FONT_FAMILY,
  PIXELS,
  URL,
  TEXT_SHADOW
}
