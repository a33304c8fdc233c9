/*
 * Records the full URL of a request under an OIDC state value and hands it back once when that
 * state returns. saveReturnUrl builds the URL through the proxy URL repair helper plus any query
 * string, and stores it in a state-to-URL map kept in the HTTP session. getReturnUrlForRequest
 * reads the entry and removes it, so a state found in the map yields its URL only on the first
 * lookup.
 */
package com.torneno.security.auth.oidc;

import com.torneno.security.auth.SsoProxyUrlRepairUtil;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class OidcReturnUrlManager {
  private static final Logger LOG = LoggerFactory.getLogger(OidcReturnUrlManager.class);
  /**
   * Session attribute name under which the state-to-URL map is stored; it is package-visible.
   */
  static final String RETURN_URL_MAP_KEY = "OIDC-RETURN-URL-MAP-KEY";
  private final SsoProxyUrlRepairUtil ssoProxyUrlRepairUtil;

  public OidcReturnUrlManager(SsoProxyUrlRepairUtil ssoProxyUrlRepairUtil) {
    this.ssoProxyUrlRepairUtil = ssoProxyUrlRepairUtil;
  }

  public void saveReturnUrl(HttpServletRequest req, String state) {
    StringBuffer returnUrl = ssoProxyUrlRepairUtil.getRequestURL(req);
    // The query string is appended only when it has non-whitespace text, so path "/app" with query
    // "a=1" becomes "/app?a=1".
    if (StringUtils.hasText(req.getQueryString())) {
      returnUrl.append("?").append(req.getQueryString());
    }

    LOG.info("Saving return url {} for state id: {}", returnUrl.toString().trim(), state);

    Map<String, String> returnUrlMap = (Map<String, String>) req.getSession().getAttribute(RETURN_URL_MAP_KEY);
    if (Objects.isNull(returnUrlMap)) {
      // The first save in a session creates a concurrent map, and the attribute is set again below
      // so the new map is stored.
      returnUrlMap = Maps.newConcurrentMap();
    }
    // A repeated state overwrites the URL saved earlier for it.
    returnUrlMap.put(state, returnUrl.toString());
    req.getSession().setAttribute(RETURN_URL_MAP_KEY, returnUrlMap);
  }

  public static String getReturnUrlForRequest(HttpServletRequest req, String state) {
    Map<String, String> returnUrlMap = (Map<String, String>) req.getSession().getAttribute(RETURN_URL_MAP_KEY);
    if (Objects.isNull(returnUrlMap)) {
      LOG.warn("OIDC return url is null for state ID: {}", state);
      return null;
    }

    // The map created above is a concurrent map, which rejects null keys, so a null state returns
    // null before the lookup.
    if (Objects.isNull(state)) {
      return null;
    }

    String returnUrl = returnUrlMap.get(state);
    LOG.debug("OIDC return url is {} for state ID: {}", returnUrl == null ? null : returnUrl.trim(), state);
    // Removing the entry makes each saved URL single-use; an unknown state returns null.
    returnUrlMap.remove(state);
    return returnUrl;
  }
}
