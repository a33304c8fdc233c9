/*
 * Keeps one running Aggregate per aggregation key in a concurrent map. Each update runs under that
 * aggregate's own lock, so operations on different keys do not block each other. The constructor
 * is package-private, and the provider in this package builds one collector per type.
 */
package com.torneno.common.monitoring;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Aggregates timed operations by key: count, successes, failures, total, minimum and maximum time.
 * Each recorded operation is logged with the updated aggregate of its key, to the logger
 * "com.torneno.common.monitoring.&lt;type&gt;" at INFO.
 */
public class AggregatedDataCollector<T extends AggregatedData> {

  private final Logger log;
  private final Map<String, Aggregate> aggregates = new ConcurrentHashMap<>();

  AggregatedDataCollector(AggregatedDataCollectorType type) {
    this.log = Logger.getLogger(AggregatedDataCollector.class.getPackage().getName() + "." + type.name());
  }

  public void recordData(T data) {
    Aggregate aggregate = aggregates.computeIfAbsent(data.getAggregationKey(), k -> new Aggregate());
    String line;
    // The summary text is built inside the lock so the logged figures come from one consistent
    // state; the logging itself happens outside the lock.
    synchronized (aggregate) {
      aggregate.add(data.getExecutionTimeInMs(), data.isSuccessful());
      line = data.getAggregationKey() + ": " + aggregate;
    }
    if (log.isInfoEnabled()) {
      log.info(data + " | " + line);
    }
  }

  private static final class Aggregate {
    private long count;
    private long successes;
    private long totalMs;
    /**
     * Starts at Long.MAX_VALUE so the first add replaces it. For example, adds of 40 then 25 ms
     * give min 25, max 40 and avg 32, which is 65 / 2 in integer division.
     */
    private long minMs = Long.MAX_VALUE;
    private long maxMs;

    void add(long ms, boolean success) {
      count++;
      if (success) {
        successes++;
      }
      totalMs += ms;
      minMs = Math.min(minMs, ms);
      maxMs = Math.max(maxMs, ms);
    }

    @Override
    public String toString() {
      return "count=" + count + ", successes=" + successes + ", failures=" + (count - successes) + ", totalMs=" + totalMs
          + ", minMs=" + minMs + ", maxMs=" + maxMs + ", avgMs=" + (totalMs / count);
    }
  }
}
