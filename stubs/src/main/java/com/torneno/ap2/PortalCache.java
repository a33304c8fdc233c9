// Stand-in for the legacy portal's per-session page URL cache (a host, not rebuilt).
package com.torneno.ap2;

import java.io.Serializable;

/** The legacy portal's page URL cache; this program has no legacy portal pages, so it holds none. */
public class PortalCache implements Serializable {

  private static final long serialVersionUID = 1L;

  public void clear() {
  }
}
