package com.torneno.security.external;

/**
 * The value of one secured attribute, with the attribute's key, name and masked flag. The value is
 * never null.
 */
public class SecuredAttributeValue {
  private final String key;
  private final String name;
  private final String value;
  private final boolean masked;

  public SecuredAttributeValue(String key, String name, String value, boolean masked) {
    this.key = key;
    this.name = name;
    this.value = value == null ? "" : value;
    this.masked = masked;
  }

  public SecuredAttributeValue(SecuredAttribute attribute, String value) {
    this(attribute.getKey(), attribute.getName(), value, attribute.isMasked());
  }

  public String getKey() {
    return key;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public boolean isMasked() {
    return masked;
  }

  @Override
  public String toString() {
    return "SecuredAttributeValue[key=" + key + ", name=" + name + ", masked=" + masked + "]";
  }
}
