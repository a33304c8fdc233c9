package com.torneno.suiteapi.common.paging;

import java.io.Serializable;

/**
 * A page of results: the index of its first item and how many items it holds (-1: all the rest).
 */
public class PagingInfo implements Serializable {
  private static final long serialVersionUID = 1L;
  public static final int ALL = -1;

  private final int startIndex;
  private final int batchSize;

  public PagingInfo(int startIndex, int batchSize) {
    this.startIndex = startIndex;
    this.batchSize = batchSize;
  }

  public int getStartIndex() {
    return startIndex;
  }

  public int getBatchSize() {
    return batchSize;
  }

  @Override
  public String toString() {
    return "PagingInfo[startIndex=" + startIndex + ", batchSize=" + batchSize + "]";
  }
}
