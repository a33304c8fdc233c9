package com.torneno.suiteapi.common;

/** Constants of the platform API. */
public final class Constants {
  /** Sort directions of paged queries. */
  public static final int SORT_ORDER_ASCENDING = 0;
  public static final int SORT_ORDER_DESCENDING = 1;

  private Constants() {
  }
}
