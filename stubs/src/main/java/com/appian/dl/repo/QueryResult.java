// Stand-in for the platform data layer (a host, not rebuilt).
package com.appian.dl.repo;

import java.util.List;

/** One page of rows and the number of rows that match in all. */
public final class QueryResult<T> {

  private final List<T> results;
  private final long totalCount;

  public QueryResult(List<T> results, long totalCount) {
    this.results = results;
    this.totalCount = totalCount;
  }

  public List<T> getResults() {
    return results;
  }

  public long getTotalCount() {
    return totalCount;
  }
}
