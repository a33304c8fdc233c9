package com.torneno.common.monitoring;

/** The kinds of operation whose timings are aggregated. */
public enum AggregatedDataCollectorType {
  LDAP
}
