/*
 * Reads branding switches from namespace conf.branding; the Tempo logo switch reads true whenever
 * tempoLogo.enabled is unset.
 */
package com.torneno.suite.cfg;

import com.torneno.common.config.AbstractConfiguration;

/** Branding of the site (namespace {@code conf.branding}). */
public class BrandingConfiguration extends AbstractConfiguration {
  public static final String NAMESPACE = "conf.branding";

  public BrandingConfiguration() {
    super(NAMESPACE, true);
  }

  public Boolean isTempoLogoEnabled() {
    return getBoolean("tempoLogo.enabled", true);
  }
}
