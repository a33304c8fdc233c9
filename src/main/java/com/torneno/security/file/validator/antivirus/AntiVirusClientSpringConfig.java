/*
 * Wires the virus-scanning beans. ClamAV connection settings and cluster-wide HTTP settings come
 * from properties with defaults. The component scan picks up annotated classes in this package and
 * its subpackages, such as ClamAvScanner and ClamAvResultParser. AntiVirusScanClient sits on top
 * and asks AntiVirusScannerSupplier for a scanner on every call, and the supplier picks between
 * the ClamAV scanner and the cluster-wide scanner by a feature toggle declared at the end of this
 * class.
 */
package com.torneno.security.file.validator.antivirus;

import com.torneno.features.FeatureToggleClient;
import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.security.file.validator.antivirus.clamav.ClamAvScanner;
import com.torneno.security.file.validator.antivirus.clusterwide.ClusterWideAvHttpClient;
import com.torneno.security.file.validator.antivirus.clusterwide.ClusterWideAvScanner;
import com.torneno.security.file.validator.antivirus.clusterwide.ScanRequestFactory;

import fi.solita.clamav.ClamAVClient;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(basePackageClasses = AntiVirusClientSpringConfig.class)
public class AntiVirusClientSpringConfig {

  @Value("${antivirus.server.clamav.host:127.0.0.1}")
  private String clamAvHost;

  @Value("${antivirus.server.clamav.port:3310}")
  private int clamAvPort;

  /**
   * Passed as the third ClamAVClient constructor argument; it defaults to 90000, the same default
   * as the HTTP socket timeout below.
   */
  @Value("${antivirus.server.clamav.timeout:90000}")
  private int scanTimeout;

  @Value("${antivirus.http.default.socket.timeout-ms:90000}")
  private int httpSocketTimeoutMs;

  /**
   * Both connection limits default to 200, so the per-route limit equals the overall limit unless
   * one of them is overridden.
   */
  @Value("${antivirus.http.max.connections:200}")
  private int httpMaxConnections;

  @Value("${antivirus.http.max.connections.per.route:200}")
  private int httpMaxConnectionsPerRoute;

  @Value("${antivirus.server.cluster-wide.host:antivirus.antivirus.svc.cluster.local}")
  private String clusterWideAvHost;

  @Value("${antivirus.server.cluster-wide.port:80}")
  private int clusterWideAvPort;

  /**
   * Field-injected; only scanRequestFactory() reads it.
   */
  @Autowired
  private AntivirusConfiguration antivirusConfiguration;

  @Bean
  public AntiVirusScanClient antiVirusScanClient(AntiVirusScannerSupplier antiVirusScannerSupplier) {
    return new AntiVirusScanClient(antiVirusScannerSupplier);
  }

  @Bean
  public ClamAVClient clamAVClient() {
    return new ClamAVClient(clamAvHost, clamAvPort, scanTimeout);
  }

  @Bean
  public ScanRequestFactory scanRequestFactory() {
    return new ScanRequestFactory(antivirusConfiguration);
  }

  /**
   * Built from the three HTTP properties above; the cluster-wide host and port are not given to
   * this client but to ClusterWideAvScanner.
   */
  @Bean
  public ClusterWideAvHttpClient clusterWideAvHttpClient() {
    return ClusterWideAvHttpClient
        .builder()
        .setSocketTimeoutMs(httpSocketTimeoutMs)
        .setMaxConnections(httpMaxConnections)
        .setMaxConnectionsPerRoute(httpMaxConnectionsPerRoute)
        .build();
  }

  @Bean
  public ClusterWideAvScanner clusterWideAvScanner(ScanRequestFactory scanRequestFactory,
                                                   ClusterWideAvHttpClient clusterWideAvHttpClient) {
    return new ClusterWideAvScanner(scanRequestFactory, clusterWideAvHttpClient, clusterWideAvHost,
                                    clusterWideAvPort);
  }

  /**
   * The supplier receives both scanners up front; the toggle is consulted on each scan, not here.
   */
  @Bean
  public AntiVirusScannerSupplier antiVirusScannerSupplier(FeatureToggleClient featureToggleClient,
                                                           ClamAvScanner clamAvScanner,
                                                           ClusterWideAvScanner clusterWideAvScanner) {
    return new AntiVirusScannerSupplier(featureToggleClient,
                                        clamAvScanner,
                                        clusterWideAvScanner);
  }

  /**
   * Declares the toggle that AntiVirusScannerSupplier.get() checks, under the same constant name,
   * with false passed beside it.
   */
  @Bean
  public FeatureToggleDefinition clusterWideAvEnabledToggle() {
    return new FeatureToggleDefinition(
        AntiVirusScannerSupplier.CLUSTER_WIDE_AV_ENABLED_TOGGLE,
        false
    );
  }
}
