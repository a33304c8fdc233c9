// Stand-in for the platform data layer (a host, not rebuilt): query description objects.
package com.appian.dl.query;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A page of rows: the first row index, the page size (-1 for all rows) and the sort order. */
public final class PagingInfo {

  private final int startIndex;
  private final int batchSize;
  private final List<SortInfo> sort;

  public PagingInfo(int startIndex, int batchSize, SortInfo... sort) {
    this.startIndex = startIndex;
    this.batchSize = batchSize;
    this.sort = Collections.unmodifiableList(Arrays.asList(sort));
  }

  public int getStartIndex() {
    return startIndex;
  }

  public int getBatchSize() {
    return batchSize;
  }

  public List<SortInfo> getSort() {
    return sort;
  }

  @Override
  public String toString() {
    return "PagingInfo[start=" + startIndex + ", size=" + batchSize + ", sort=" + sort + "]";
  }
}
