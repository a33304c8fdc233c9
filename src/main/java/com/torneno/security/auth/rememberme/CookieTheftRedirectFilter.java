package com.torneno.security.auth.rememberme;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Runs after the remember-me filter. When the remember-me token of a GET request was just replaced
 * by a parallel request (request attribute {@code cookieTheftAttribute} = {@code retry}), the
 * browser is sent to the same URL again so that it retries with the new cookie. A real theft
 * ({@code cookieTheft}) has already cancelled the token; the request goes on unauthenticated.
 */
public class CookieTheftRedirectFilter implements Filter {
  private static final Logger LOG = Logger.getLogger(CookieTheftRedirectFilter.class);

  @Override
  public void init(FilterConfig filterConfig) {
  }

  @Override
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
    HttpServletRequest request = (HttpServletRequest) req;
    Object theft = request.getAttribute(AppianPersistentTokenBasedRememberMeServices.COOKIE_THEFT_ATTRIBUTE);
    if (AppianPersistentTokenBasedRememberMeServices.COOKIE_THEFT_RETRY_KEY.equals(theft)
        && "GET".equals(request.getMethod())) {
      String url = request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
      LOG.debug("Remember-me token was just renewed; retrying " + url);
      ((HttpServletResponse) res).sendRedirect(url);
      return;
    }
    if (AppianPersistentTokenBasedRememberMeServices.COOKIE_THEFT_KEY.equals(theft)) {
      LOG.warn("Remember-me cookie theft detected for request " + request.getRequestURI());
    }
    chain.doFilter(req, res);
  }

  @Override
  public void destroy() {
  }
}
