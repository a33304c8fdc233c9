/*
 * An immutable record of one LDAP operation that implements AggregatedData, so a collector can
 * group records by operation name. Values are gathered on the mutable Builder, and build copies
 * them into final fields.
 */
package com.torneno.common.monitoring.ldap;

import com.torneno.common.monitoring.AggregatedData;

/** One LDAP operation: its name, the user, how long it took and whether it succeeded. */
public final class LdapLoggingData implements AggregatedData {

  private final String operation;
  private final String username;
  private final long executionTimeInMs;
  private final boolean authSuccessful;

  private LdapLoggingData(Builder b) {
    this.operation = b.operation;
    this.username = b.username;
    this.executionTimeInMs = b.executionTimeInMs;
    this.authSuccessful = b.authSuccessful;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public String getAggregationKey() {
    // The operation name alone is the key, so timings of the same operation are aggregated
    // together whichever user ran them.
    return operation;
  }

  @Override
  public long getExecutionTimeInMs() {
    return executionTimeInMs;
  }

  @Override
  public boolean isSuccessful() {
    return authSuccessful;
  }

  @Override
  public String toString() {
    // A collector logs this text first, followed by " | " and the updated aggregate of the key.
    return "LDAP " + operation + " user=" + username + " timeMs=" + executionTimeInMs + " success=" + authSuccessful;
  }

  /**
   * build performs no checks. Fields never set keep Java defaults: null strings, 0 ms and false,
   * which counts as a failure.
   */
  public static final class Builder {
    private String operation;
    private String username;
    private long executionTimeInMs;
    private boolean authSuccessful;

    public Builder operation(String operation) {
      this.operation = operation;
      return this;
    }

    public Builder username(String username) {
      this.username = username;
      return this;
    }

    public Builder executionTimeInMs(long executionTimeInMs) {
      this.executionTimeInMs = executionTimeInMs;
      return this;
    }

    public Builder authSuccessful(boolean authSuccessful) {
      this.authSuccessful = authSuccessful;
      return this;
    }

    public LdapLoggingData build() {
      return new LdapLoggingData(this);
    }
  }
}
