/*
 * Writes edited property values into the SAML test configuration's administered configuration when
 * executed. Each property's key and value go through setTypedValue, except the SP certificate
 * property, which is skipped whenever the SP certificate file name property reports an update.
 */
package com.torneno.security.auth.saml.functions;

import com.torneno.suite.cfg.SamlConfiguration;
import com.torneno.suite.cfg.SamlTestConfiguration;
import com.torneno.suite.cfg.adminconsole.AdministeredConfiguration;
import com.torneno.suiteapi.expression.Writer;
import com.torneno.type.cdt.ConfigurationProperty;

import java.util.Map;

public class SamlTestConfigWriter implements Writer {

  private AdministeredConfiguration config;
  private final Map<String, ConfigurationProperty> propertyMap;

  public SamlTestConfigWriter(final SamlTestConfiguration samlTestConfig, Map<String, ConfigurationProperty> propertyMap) {
    this.propertyMap = propertyMap;
    this.config = samlTestConfig.getAdministeredConfiguration();
  }

  @Override
  public void execute() {
    for (ConfigurationProperty property: propertyMap.values()) {
      String key = property.getKey();
      // When the file name was updated, the incoming SP certificate value is not written, so the
      // configuration keeps the value it already had.
      if (key.equals(SamlConfiguration.SamlProperty.SpCertificate.getName()) && isSpCertificateUpdated()) {
        continue;
      }
      config.setTypedValue(key, property.getValue());
    }
  }

  /**
   * Returns whether the SP certificate file name property has been updated.
   */
  public boolean isSpCertificateUpdated() {
    // Expects the map to hold the file name property under its property name.
    ConfigurationProperty spCertificateFilenameProperty = propertyMap.get(SamlConfiguration.SamlProperty.SpCertificateFileName.getName());
    return spCertificateFilenameProperty.isUpdated();
  }
}
