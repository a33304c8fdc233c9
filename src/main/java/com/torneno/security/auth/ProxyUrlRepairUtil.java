package com.torneno.security.auth;

import javax.servlet.http.HttpServletRequest;

/**
 * Gives the URL of a request as the browser sent it.
 */
public interface ProxyUrlRepairUtil {

  StringBuffer getRequestURL(HttpServletRequest request);
}
