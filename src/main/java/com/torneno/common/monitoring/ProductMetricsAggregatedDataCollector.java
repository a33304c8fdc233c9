package com.torneno.common.monitoring;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * Counts product-usage events by key (e.g. an OIDC login, a failed e-mail verification). Each event
 * is logged with the key's new count to this class's logger at INFO.
 */
public final class ProductMetricsAggregatedDataCollector {

  private static final Logger LOG = Logger.getLogger(ProductMetricsAggregatedDataCollector.class);
  private static final Map<String, AtomicLong> COUNTS = new ConcurrentHashMap<>();

  private ProductMetricsAggregatedDataCollector() {
  }

  public static void recordData(String key) {
    long count = COUNTS.computeIfAbsent(key, k -> new AtomicLong()).incrementAndGet();
    if (LOG.isInfoEnabled()) {
      LOG.info(key + "=" + count);
    }
  }

}
