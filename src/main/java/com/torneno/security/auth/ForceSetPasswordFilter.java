package com.torneno.security.auth;

import com.torneno.suiteapi.security.auth.AppianUserDetails;
import com.torneno.suiteapi.security.auth.PasswordStatus;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.RedirectStrategy;

/**
 * <p>
 * A filter that screens the secured resources as a user who must change their password
 * accesses a resource to make sure that the user can only experience a whitelist of resources until
 * they change their password.
 * </p>
 */
public class ForceSetPasswordFilter implements Filter {
    private final static Logger LOG = Logger.getLogger(ForceSetPasswordFilter.class);

    public final static String PATH_SET_PASSWORD = "/personalization/setpassword.none";

    private RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();

    /**
     * Never null. The setter turns null into an empty set, so contains() is always safe.
     */
    private Set<String> allowedServletPaths = Collections.emptySet();

    /**
     * If the {@link #isForceSetPassword()} is <code>true</code> then this filter ensures that the user can not access
     * a secured resource that is not allowed by {@link #isServletPathAllowedDuringForceSetPassword(String)}.
     * If a request servlet path is not allowed then the user is redirected to {@link #PATH_SET_PASSWORD}.
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        // Unauthenticated requests and users who are not forced pass through unchanged.
        if (!isForceSetPassword()) {
            filterChain.doFilter(request, response);
            return;
        }

        // Assumes an HTTP request.
        HttpServletRequest httpRequest = (HttpServletRequest)request;
        String requestServletPath = httpRequest.getServletPath();
        // The set-password page and the paths leading to it must stay reachable. Otherwise the
        // redirect below would loop.
        if(isServletPathAllowedDuringForceSetPassword(requestServletPath)) {
            filterChain.doFilter(request, response);
            return;
        }

        if(LOG.isDebugEnabled()) {
            LOG.debug("User tried to access \"" + requestServletPath + "\" which is not allowed because " +
                    "the password has not been changed. Redirecting to the change password page: " +
                    PATH_SET_PASSWORD);
        }
        // The redirect replaces the rest of the filter chain, so the requested resource is not
        // served.
        getRedirectStrategy().sendRedirect(httpRequest, (HttpServletResponse)response, PATH_SET_PASSWORD);
    }

    @Override
    public void destroy() {
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    /**
     *
     * @return <code>true</code> if the authentication principal is an instance of {@link AppianUserDetails}
     *  authenticated by the internal provider and if the password status is force set password
     */
    protected boolean isForceSetPassword() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if(authentication == null) {
            return false;
        }

        Object principal = authentication.getPrincipal();
        if (!(principal instanceof AppianUserDetails)) {
            return false;
        }

        AppianUserDetails ud = (AppianUserDetails)principal;
        PasswordStatus pwStatus = ud.getPasswordStatus();
        // Both conditions are required. Externally authenticated users are never held here, even
        // when their password status is force-set.
        return ud.isAuthenticatedByAppianInternalProvider() && pwStatus.isForceSetPassword();
    }

    /**
     * The servlet path is allowed if it is in the set of {@link #allowedServletPaths}, or if
     * {@link #PATH_SET_PASSWORD} starts with the servlet path stripped of its extension
     * (e.g. "/personalization" or "/personalization/setpassword.do").
     * @param servletPath the request servlet path
     * @return <code>true</code> if allowed
     */
    protected boolean isServletPathAllowedDuringForceSetPassword(String servletPath) {
        // Only the first dot counts: "/a.b.c" becomes "/a". For example,
        // "/personalization/setpassword.do" becomes "/personalization/setpassword", which is a
        // prefix of PATH_SET_PASSWORD, so it is allowed.
        int idx = servletPath.indexOf(".");
        String servletPathWithoutExtension = idx < 0 ? servletPath : servletPath.substring(0, idx);
        // The prefix test uses the stripped path, but the allowed-set lookup uses the full servlet
        // path, extension included.
        return PATH_SET_PASSWORD.startsWith(servletPathWithoutExtension) ||
                allowedServletPaths.contains(servletPath);
    }

    public RedirectStrategy getRedirectStrategy() {
        return redirectStrategy;
    }

    public void setRedirectStrategy(RedirectStrategy redirectStrategy) {
        // Fails at configuration time, so doFilter never meets a null strategy.
        if(redirectStrategy == null) {
            throw new NullPointerException("The redirectStrategy must not be null.");
        }
        this.redirectStrategy = redirectStrategy;
    }

    public Set<String> getAllowedServletPaths() {
        return allowedServletPaths;
    }

    public void setAllowedServletPaths(Set<String> allowedServletPaths) {
        if(allowedServletPaths == null) {
            allowedServletPaths = Collections.emptySet();
        }
        this.allowedServletPaths = allowedServletPaths;
    }
}
