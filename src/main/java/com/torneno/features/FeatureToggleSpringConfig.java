/*
 * Registers a FeatureToggleClient whose definitions supplier streams the ObjectProvider each time
 * it is asked, so the client sees the definition beans present at that moment.
 */
package com.torneno.features;

import com.torneno.features.internal.FeatureToggleDefinition;

import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** The {@link FeatureToggleClient} bean, over every {@link FeatureToggleDefinition} bean of the context. */
@Configuration
public class FeatureToggleSpringConfig {

  @Bean
  public FeatureToggleClient featureToggleClient(ObjectProvider<FeatureToggleDefinition> featureToggleDefinitions) {
    // The lambda defers the lookup, so every isFeatureEnabled call streams the provider again
    // instead of reusing a list taken at bean creation.
    return new FeatureToggleClient(() -> featureToggleDefinitions.stream().collect(Collectors.toList()));
  }
}
