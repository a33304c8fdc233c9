/*
 * Builds every collector once, when the class loads, and stores it in an EnumMap keyed by type.
 * The getter casts to whatever data type T the caller names, and that cast is unchecked.
 */
package com.torneno.common.monitoring;

import java.util.EnumMap;
import java.util.Map;

/** Holds one aggregated data collector per type. */
public final class AggregatedDataCollectorProvider {

  private static final Map<AggregatedDataCollectorType, AggregatedDataCollector<?>> COLLECTORS =
      new EnumMap<>(AggregatedDataCollectorType.class);

  static {
    for (AggregatedDataCollectorType type : AggregatedDataCollectorType.values()) {
      COLLECTORS.put(type, new AggregatedDataCollector<>(type));
    }
  }

  private AggregatedDataCollectorProvider() {
  }

  @SuppressWarnings("unchecked")
  public static <T extends AggregatedData> AggregatedDataCollector<T> getAggregatedDataCollector(AggregatedDataCollectorType type) {
    return (AggregatedDataCollector<T>) COLLECTORS.get(type);
  }
}
