package com.torneno.suite.cfg;

import com.torneno.common.config.AbstractConfiguration;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * Embedded interfaces (namespace {@code conf.embedded}): the origins (host[:port] without the
 * scheme, e.g. {@code portal.example.com}) allowed to embed the site and call it cross-origin.
 */
public class EmbeddedInterfaceConfiguration extends AbstractConfiguration {
  public static final String NAMESPACE = "conf.embedded";
  public static final String ALLOWED_ORIGINS = "allowedOrigins";

  public EmbeddedInterfaceConfiguration() {
    super(NAMESPACE, true);
  }

  /** The allowed origins, sorted. */
  public Set<String> getAllowedOriginList() {
    return Collections.unmodifiableSet(new TreeSet<>(getList(ALLOWED_ORIGINS, Collections.<String>emptyList())));
  }

  /** Replaces the allowed origins (stored in the settings home). */
  public void setAllowedOriginList(Set<String> origins) {
    setProperty(ALLOWED_ORIGINS, origins == null ? null : new TreeSet<>(origins));
  }
}
