// Stand-in for the legacy portal's page description (a host, not rebuilt).
package com.torneno.suiteapi.portal;

import java.io.Serializable;

public class PageInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  /** Sort pages by the date they were created. */
  public static final int SORT_BY_DATE_CREATED = 1;

  private final Long id;
  private final String name;
  private final long createdAt;

  public PageInfo(Long id, String name, long createdAt) {
    this.id = id;
    this.name = name;
    this.createdAt = createdAt;
  }

  public Long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  long getCreatedAt() {
    return createdAt;
  }
}
