/*
 * Servlet filter that answers every request it receives with a redirect to one fixed sign-in page
 * path while the unified SSO console toggle is on. While the toggle is off, it passes the request
 * down the chain unchanged. The toggle is checked on each call, not once at construction.
 */
package com.torneno.security.auth.sso.filter;

import com.torneno.features.FeatureToggleClient;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.web.filter.GenericFilterBean;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Redirects legacy Signin links page access requests to the unified Signin page on the admin console.
 */
public class SignInLinksRedirectFilter extends GenericFilterBean {
    private final static Logger LOG = LoggerFactory.getLogger(SignInLinksRedirectFilter.class);

    private final RedirectStrategy redirectStrategy;
    private final FeatureToggleClient featureToggleClient;

    public SignInLinksRedirectFilter(FeatureToggleClient featureToggleClient, RedirectStrategy redirectStrategy) {
        this.featureToggleClient = featureToggleClient;
        this.redirectStrategy = redirectStrategy;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        if (!featureToggleClient.isFeatureEnabled("ae.iam.unified-sso-admin-console")) {
            LOG.trace("Feature toggle [{}] is disabled. Proceeding without redirection.", "ae.iam.unified-sso-admin-console");
            // The return stops the redirect below from also running after the chain has handled
            // the request.
            chain.doFilter(request, response);
            return;
        }

        // The cast assumes an HTTP request, so a non-HTTP request would throw ClassCastException.
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        // The URL comes from a constant, so it is identical on every call and carries no path or
        // query from the incoming request.
        String signInPageRedirectUrl = UriComponentsBuilder.fromUriString("/admin/page/sign-in-page").toUriString();

        LOG.trace("Intercepted request to legacy Signin links page: {} - Redirecting to unified Signin Page at: {}", httpRequest.getRequestURI(), signInPageRedirectUrl);

        // The chain is never invoked on this branch, so nothing downstream sees the request.
        // DefaultRedirectStrategy prefixes this relative path with the request's context path
        // before redirecting.
        redirectStrategy.sendRedirect(httpRequest, (HttpServletResponse) response, signInPageRedirectUrl);
    }

}
