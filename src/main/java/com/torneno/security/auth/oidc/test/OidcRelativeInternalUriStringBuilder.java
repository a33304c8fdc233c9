package com.torneno.security.auth.oidc.test;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Builds an internal uri string from a relative path for the given request and response.
 */
public interface OidcRelativeInternalUriStringBuilder {
    /**
     * Takes a relative path such as "oidc/callback" and returns a URI string for this request.
     */
    public String toString(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, String relativePath);
}
