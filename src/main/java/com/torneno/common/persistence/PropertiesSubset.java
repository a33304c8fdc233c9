package com.torneno.common.persistence;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Some properties of some entities: one map (property name to value) per entity of the page, the
 * index of the page's first entity, and how many entities matched in all.
 */
public class PropertiesSubset implements Serializable {
  private static final long serialVersionUID = 1L;

  private final List<String> propertyNames;
  private final List<Map<String, Object>> rows;
  private final int startIndex;
  private final int totalCount;

  public PropertiesSubset(List<String> propertyNames, List<Map<String, Object>> rows, int startIndex, int totalCount) {
    this.propertyNames = propertyNames;
    this.rows = rows;
    this.startIndex = startIndex;
    this.totalCount = totalCount;
  }

  public List<String> getPropertyNames() {
    return propertyNames;
  }

  public int getStartIndex() {
    return startIndex;
  }

  public int getTotalCount() {
    return totalCount;
  }

  @Override
  public String toString() {
    return "PropertiesSubset[start=" + startIndex + ", total=" + totalCount + ", rows=" + rows + "]";
  }
}
