/*
 * Registers OidcSettingsSelectorImpl as the OidcSettingsSelector bean, importing the
 * authentication utilities configuration that provides the GroupServiceHelper it is built with.
 */
package com.torneno.security.auth.oidc;

import com.torneno.security.auth.AppianAuthenticationUtilitiesSpringConfig;
import com.torneno.security.auth.GroupServiceHelper;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(AppianAuthenticationUtilitiesSpringConfig.class)
public class OidcSettingsSelectorSpringConfig {

  @Bean
  public OidcSettingsSelector oidcSettingsSelector(GroupServiceHelper groupServiceHelper) {
    return new OidcSettingsSelectorImpl(groupServiceHelper);
  }

}
