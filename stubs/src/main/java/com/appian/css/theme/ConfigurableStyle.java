// Stand-in for the platform's configurable theme styles (a host, not rebuilt).
package com.appian.css.theme;

public enum ConfigurableStyle {
  ACCENT_COLOR("accentColor", ConfigurableStyleType.COLOR),
  BACKGROUND_COLOR("backgroundColor", ConfigurableStyleType.COLOR),
  TEXT_COLOR("textColor", ConfigurableStyleType.COLOR),
  LINK_COLOR("linkColor", ConfigurableStyleType.COLOR),
  BUTTON_COLOR("buttonColor", ConfigurableStyleType.COLOR),
  FONT_FAMILY("fontFamily", ConfigurableStyleType.FONT_FAMILY),
  FONT_WEIGHT("fontWeight", ConfigurableStyleType.FONT_WEIGHT),
  FONT_SIZE("fontSize", ConfigurableStyleType.PIXELS),
  BORDER_RADIUS("borderRadius", ConfigurableStyleType.PIXELS),
  BACKGROUND_IMAGE("backgroundImage", ConfigurableStyleType.URL),
  TEXT_SHADOW("textShadow", ConfigurableStyleType.TEXT_SHADOW);

  private final String key;
  private final ConfigurableStyleType type;

  ConfigurableStyle(String key, ConfigurableStyleType type) {
    this.key = key;
    this.type = type;
  }

  /** The style with the given key, or null if no style has it. */
  public static ConfigurableStyle fromKey(String key) {
    for (ConfigurableStyle s : values()) {
      if (s.key.equals(key)) {
        return s;
      }
    }
    return null;
  }

  public ConfigurableStyleType getType() {
    return type;
  }
}
