package com.torneno.suite.cfg;

import com.torneno.common.config.AbstractConfiguration;

/** The administrator's branding choices (namespace {@code conf.custom-branding}). */
public class CustomBrandingConfiguration extends AbstractConfiguration {
  public static final String NAMESPACE = "conf.custom-branding";

  public CustomBrandingConfiguration() {
    super(NAMESPACE, true);
  }

  /** The site name shown to users. */
  public String getSitename() {
    return getString("sitename", "Security");
  }
}
