/*
 * Renders a path as a string through a RelativeInternalURI built from the current request and
 * response. Before toString is called, its decorator is set to null and addContextPath is given
 * false.
 */
package com.torneno.security.auth.oidc.test;

import com.torneno.ap2.common.RelativeInternalURI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OidcRelativeInternalUriStringBuilderImpl implements OidcRelativeInternalUriStringBuilder {

    @Override
    public String toString(HttpServletRequest request, HttpServletResponse response, String path) {
        final RelativeInternalURI page = new RelativeInternalURI(request, response);
        page.setPath(path);
        // Removes the "decorator" parameter
        page.setDecorator(null);
        page.addContextPath(false);
        return page.toString();
    }

}
