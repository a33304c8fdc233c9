/*
 * Holds one static Prometheus histogram of successful inbound authentication times, registered
 * with the default registry once when the class loads. A single static method records each time
 * under an auth-type label, and the private constructor blocks instances.
 */
package com.torneno.runtime.monitor;

import io.prometheus.client.Histogram;

/**
 * Records metrics on time taken for successful inbound authentication.
 */
public final class InboundAuthTimeLogger {

  private static final double[] INBOUND_AUTH_TIME_BUCKETS_MS = new double[] { 50, 100, 250, 500, 1000 };

  private static final String APPIAN_NAMESPACE = "appian";
  private static final String INBOUND_AUTH_SUBSYSTEM = "inbound_auth";

  private static final Histogram inboundAuthTimes = Histogram.build()
      .namespace(APPIAN_NAMESPACE)
      .subsystem(INBOUND_AUTH_SUBSYSTEM)
      .name("request_success_time_millis")
      .labelNames("authType").buckets(INBOUND_AUTH_TIME_BUCKETS_MS)
      .help("Time taken to successfully authorize a request in milliseconds.")
      .register();

  private InboundAuthTimeLogger() {
  }

  public static void logAuthTime(String label, long authTimeInMs) {
    // Each distinct label value gets its own series; buckets are cumulative, so 120 ms counts in
    // the 250, 500, 1000 and +Inf buckets.
    inboundAuthTimes.labels(label).observe(authTimeInMs);
  }
}
