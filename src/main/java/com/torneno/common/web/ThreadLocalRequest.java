package com.torneno.common.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * The HTTP request the current thread is serving. Map this class as a servlet filter (on
 * {@code /*}, first) so that {@link #get()} gives the request anywhere below it; it is cleared when
 * the request ends.
 */
public class ThreadLocalRequest implements Filter {
  private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

  /** The current request, or null outside a request. */
  public static HttpServletRequest get() {
    return REQUEST.get();
  }

  public static void set(HttpServletRequest request) {
    if (request == null) {
      REQUEST.remove();
    } else {
      REQUEST.set(request);
    }
  }

  @Override
  public void init(FilterConfig filterConfig) {
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    HttpServletRequest previous = REQUEST.get();
    if (request instanceof HttpServletRequest) {
      REQUEST.set((HttpServletRequest) request);
    }
    try {
      chain.doFilter(request, response);
    } finally {
      set(previous);
    }
  }

  @Override
  public void destroy() {
  }
}
