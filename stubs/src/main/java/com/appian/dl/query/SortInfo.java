// Stand-in for the platform data layer (a host, not rebuilt): query description objects.
package com.appian.dl.query;

public final class SortInfo {

  private final String field;
  private final boolean ascending;

  private SortInfo(String field, boolean ascending) {
    this.field = field;
    this.ascending = ascending;
  }

  public static SortInfo asc(String field) {
    return new SortInfo(field, true);
  }

  public static SortInfo desc(String field) {
    return new SortInfo(field, false);
  }

  public String getField() {
    return field;
  }

  public boolean isAscending() {
    return ascending;
  }

  @Override
  public String toString() {
    return field + (ascending ? " asc" : " desc");
  }
}
