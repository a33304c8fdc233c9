// Stand-in for the legacy portal's action helpers (a host, not rebuilt).
package com.torneno.ap2;

import javax.servlet.http.HttpSession;

public final class PortalActionsUtil {

  static final String PORTAL_CACHE_ATTRIBUTE = "portal.cache";

  private PortalActionsUtil() {
  }

  /** The session's page cache, created and stored in the session on first use. */
  public static PortalCache getPortalCache(HttpSession session) {
    synchronized (session) {
      PortalCache cache = (PortalCache) session.getAttribute(PORTAL_CACHE_ATTRIBUTE);
      if (cache == null) {
        cache = new PortalCache();
        session.setAttribute(PORTAL_CACHE_ATTRIBUTE, cache);
      }
      return cache;
    }
  }
}
