package com.torneno.security.file.validator.antivirus;

import com.torneno.common.config.AbstractConfiguration;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertySourceFactory;

/**
 * The antivirus settings, namespace {@code conf.antivirus}. The keys are the ones that
 * {@link AntiVirusClientSpringConfig} reads with {@code @Value}; {@link Source} hands them to the
 * Spring environment so that both read the same (home-overridable) file.
 */
public class AntivirusConfigurationImpl extends AbstractConfiguration implements AntivirusConfiguration {

  public static final String NAMESPACE = "conf.antivirus";

  /** Timeout of one cluster-wide scan request (connect, pooled connection, socket read), in ms. */
  static final String CLUSTER_WIDE_TIMEOUT = "antivirus.server.cluster-wide.timeout";
  static final int DEFAULT_TIMEOUT = 90000;

  /** The keys read by AntiVirusClientSpringConfig's {@code @Value} fields. */
  static final String[] SPRING_KEYS = {
      "antivirus.server.clamav.host",
      "antivirus.server.clamav.port",
      "antivirus.server.clamav.timeout",
      "antivirus.http.default.socket.timeout-ms",
      "antivirus.http.max.connections",
      "antivirus.http.max.connections.per.route",
      "antivirus.server.cluster-wide.host",
      "antivirus.server.cluster-wide.port"};

  public AntivirusConfigurationImpl() {
    super(NAMESPACE, true);
  }

  @Override
  public int getTimeout() {
    return getInt(CLUSTER_WIDE_TIMEOUT, DEFAULT_TIMEOUT);
  }

  Map<String, Object> getSpringProperties() {
    Map<String, Object> properties = new LinkedHashMap<>();
    for (String key : SPRING_KEYS) {
      String value = getString(key, null);
      if (value != null) {
        properties.put(key, value);
      }
    }
    return properties;
  }

  /** Used by {@code @PropertySource(factory = ...)}: the settings of this namespace as a property source. */
  public static class Source implements PropertySourceFactory {
    @Override
    public PropertySource<?> createPropertySource(String name, EncodedResource resource) throws IOException {
      return new MapPropertySource(NAMESPACE, new AntivirusConfigurationImpl().getSpringProperties());
    }
  }
}
