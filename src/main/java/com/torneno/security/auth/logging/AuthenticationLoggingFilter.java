/*
 * A servlet filter that, only when the remember-me logger is enabled at INFO, wraps each request
 * in an AuthenticationFilterLogger and writes one entry for it. Otherwise the request goes
 * straight down the chain with no extra work.
 */
package com.torneno.security.auth.logging;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.security.auth.rememberme.RememberMeTokenService;
import com.google.common.base.Optional;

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
 * This class intercepts a servlet request and logs data about the request, including the type of authentication used.
 * 
 */
public class AuthenticationLoggingFilter implements Filter {
  
  /**
   * This should be set to INFO to log.
   */
  private static final String DETAILED_REMEMBER_ME_LOG = "com.appian.remember_me";
  
  static final Logger LOG =  Logger.getLogger(DETAILED_REMEMBER_ME_LOG);

  RememberMeTokenService rememberMeTokenService;
  
  public void destroy() {
  }

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    if (LOG.isInfoEnabled()) {
      doFilterAndLog(request, response, chain);
    } else {
      chain.doFilter(request, response);
    }
  }
  
  /**
   * Request data is recorded before the timer starts, so its gathering time is not counted. The
   * finally block stops the timer, records the response and logs even when the chain throws. A
   * caught Exception is recorded so the entry shows 500 and is then rethrown unchanged.
   */
  private void doFilterAndLog(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    AuthenticationFilterLogger logger = new AuthenticationFilterLogger(LOG, (HttpServletRequest) request, (HttpServletResponse) response, rememberMeTokenService);
    Optional<Exception> uncaughtError = Optional.absent();
    
    logger.recordRequestData();
    logger.startRequestDurationTimer();
    try{
      chain.doFilter(request, response);  
    } catch (Exception e) {
      uncaughtError = Optional.of(e);
      throw e;
    } finally {
      logger.stopRequestDurationTimer();
      logger.recordResponseData(uncaughtError);
      logger.log();
    }
  }

  public void init(FilterConfig filterConfig) throws ServletException {
    // The token service is fetched when the filter starts. It is used only when a request carries
    // a remember-me cookie.
    this.rememberMeTokenService = ApplicationContextHolder.getBean(RememberMeTokenService.class);
  }
}
