/*
 * Hands request-URL reconstruction to the wrapped ProxyUrlRepairUtil and exposes it through the
 * SsoProxyUrlRepairUtil interface, returning the delegate's buffer as is.
 */
package com.torneno.security.auth;

import javax.servlet.http.HttpServletRequest;

public class SsoProxyUrlRepairUtilAdapter implements SsoProxyUrlRepairUtil {

    private ProxyUrlRepairUtil proxyUrlRepairUtil;

    public SsoProxyUrlRepairUtilAdapter(ProxyUrlRepairUtil proxyUrlRepairUtil) {
        this.proxyUrlRepairUtil = proxyUrlRepairUtil;
    }

    @Override
    public StringBuffer getRequestURL(HttpServletRequest request) {
        return proxyUrlRepairUtil.getRequestURL(request);
    }

}
