/*
 * Declares one hook that yields a request's URL as a mutable StringBuffer.
 */
package com.torneno.security.auth;

import javax.servlet.http.HttpServletRequest;

public interface SsoProxyUrlRepairUtil {
    public StringBuffer getRequestURL(HttpServletRequest request);
}
