/*
 * Instances are made only through the Builder: each addValue puts an entry under its key, and
 * build copies the entries and the error flag into a new instance, so later builder calls do not
 * change credentials already built. Lookup goes by key and iteration follows insertion order.
 */
package com.torneno.security.external;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Credential values by attribute key, in the order they were added. */
public class ThirdPartyCredentialsImpl implements ThirdPartyCredentials {

  private final Map<String, SecuredAttributeValue> values;
  private final boolean errorOccurred;

  private ThirdPartyCredentialsImpl(Map<String, SecuredAttributeValue> values, boolean errorOccurred) {
    this.values = values;
    this.errorOccurred = errorOccurred;
  }

  public static Builder getBuilder() {
    return new Builder();
  }

  @Override
  public SecuredAttributeValue get(String key) {
    // Null when no value was added under the key.
    return values.get(key);
  }

  @Override
  public boolean errorOccurredRetrievingValues() {
    return errorOccurred;
  }

  @Override
  public Iterator<SecuredAttributeValue> iterator() {
    return values.values().iterator();
  }

  public static class Builder {
    private final Map<String, SecuredAttributeValue> values = new LinkedHashMap<>();
    private boolean errorOccurred;

    /**
     * A second value under the same key replaces the first but keeps the key's first position, as
     * a LinkedHashMap put does.
     */
    public Builder addValue(SecuredAttribute attribute, String value) {
      values.put(attribute.getKey(), new SecuredAttributeValue(attribute, value));
      return this;
    }

    /** A value known only by its key (e.g. from a form): no name, not masked. */
    public Builder addValue(String key, String value) {
      values.put(key, new SecuredAttributeValue(key, null, value, false));
      return this;
    }

    public Builder setErrorOccurred(boolean errorOccurred) {
      this.errorOccurred = errorOccurred;
      return this;
    }

    public ThirdPartyCredentials build() {
      return new ThirdPartyCredentialsImpl(new LinkedHashMap<>(values), errorOccurred);
    }
  }
}
