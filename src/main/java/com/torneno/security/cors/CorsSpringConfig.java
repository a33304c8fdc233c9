package com.torneno.security.cors;

import com.torneno.common.initialize.TimeZoneInfoProvider;
import com.torneno.embedded.backend.EmbeddedSailThemeService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The beans {@link CorsServlet} takes from the context when the container starts it: the embedded
 * interface themes and the time zone description sent to the embedding page.
 */
@Configuration
public class CorsSpringConfig {

  @Bean
  public EmbeddedSailThemeService embeddedSailThemeService() {
    return new EmbeddedSailThemeService();
  }

  @Bean
  public TimeZoneInfoProvider timeZoneInfoProvider() {
    return new TimeZoneInfoProvider();
  }
}
