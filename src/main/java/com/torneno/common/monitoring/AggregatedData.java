package com.torneno.common.monitoring;

/** One timed operation, as an aggregated data collector counts it. */
public interface AggregatedData {

  /** The name under which operations are aggregated, e.g. the operation name. */
  String getAggregationKey();

  long getExecutionTimeInMs();

  boolean isSuccessful();
}
