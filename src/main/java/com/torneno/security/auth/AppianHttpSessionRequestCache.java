/*
 * Session request cache that saves only GET requests, on any path, so they can be replayed after
 * sign-in.
 */
package com.torneno.security.auth;

import org.springframework.security.web.savedrequest.HttpSessionRequestCache;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

/**
 * Custom HttpSessionRequestCache that only matches GET requests.
 */
public class AppianHttpSessionRequestCache extends HttpSessionRequestCache {
  public AppianHttpSessionRequestCache() {
    this.setRequestMatcher(new AntPathRequestMatcher("/**", "GET"));
  }
}
