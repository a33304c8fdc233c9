// Stand-in for the legacy portal's link type (a host, not rebuilt).
package com.torneno.suiteapi.portal.portlets.links;

import java.io.Serializable;

public class LinkType implements Serializable {

  private static final long serialVersionUID = 1L;

  private final int id;
  private final String name;

  public LinkType(int id, String name) {
    this.id = id;
    this.name = name;
  }

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return id + ":" + name;
  }
}
