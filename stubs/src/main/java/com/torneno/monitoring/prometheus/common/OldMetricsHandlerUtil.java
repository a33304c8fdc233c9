// Stand-in for the platform's metrics naming helper (a host, not rebuilt).
package com.torneno.monitoring.prometheus.common;

public final class OldMetricsHandlerUtil {

  private static final String TOTAL_SUFFIX = "_total";

  private OldMetricsHandlerUtil() {
  }

  /**
   * Text appended to a metric's help that names the metric under its former name: a counter's name
   * without the "_total" suffix, which older exposition formats used. Empty for other metrics.
   */
  public static String provideRenameSuffix(String metricName) {
    if (metricName == null || !metricName.endsWith(TOTAL_SUFFIX)) {
      return "";
    }
    return " (formerly " + metricName.substring(0, metricName.length() - TOTAL_SUFFIX.length()) + ")";
  }
}
