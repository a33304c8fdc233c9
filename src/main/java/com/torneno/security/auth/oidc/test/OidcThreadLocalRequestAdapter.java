/*
 * Returns whatever ThreadLocalRequest.get() yields, adapting it to the OidcThreadLocalRequest
 * interface.
 */
package com.torneno.security.auth.oidc.test;

import com.torneno.common.web.ThreadLocalRequest;

import javax.servlet.http.HttpServletRequest;

public class OidcThreadLocalRequestAdapter implements OidcThreadLocalRequest {

    @Override
    public HttpServletRequest get() { return ThreadLocalRequest.get(); }

}
