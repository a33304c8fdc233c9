package com.torneno.security.auth.oidc.test;

import javax.servlet.http.HttpServletRequest;

/**
 * Supplies the HTTP request bound to the current thread.
 */
public interface OidcThreadLocalRequest {
    /**
     * Lets code that has no request parameter reach the request bound to the current thread.
     */
    public HttpServletRequest get();
}
