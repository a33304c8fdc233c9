// Stand-in for the legacy portal's per-session page URL cache (a host, not rebuilt).
package com.torneno.ap2;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public class PortalCache implements Serializable {

  private static final long serialVersionUID = 1L;

  private final ConcurrentHashMap<String, String> pageUrls = new ConcurrentHashMap<>();

  public void clear() {
    pageUrls.clear();
  }
}
