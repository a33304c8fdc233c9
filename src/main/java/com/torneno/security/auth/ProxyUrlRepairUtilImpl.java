package com.torneno.security.auth;

import com.torneno.suite.SuiteConfiguration;

import javax.servlet.http.HttpServletRequest;

/**
 * Behind a reverse proxy the container sees its own address: the URL is rebuilt on the site's
 * configured base URI ({@code conf.suite}) with the path within the application.
 */
public class ProxyUrlRepairUtilImpl implements ProxyUrlRepairUtil {
  private final SuiteConfiguration suiteConfiguration;

  public ProxyUrlRepairUtilImpl(SuiteConfiguration suiteConfiguration) {
    this.suiteConfiguration = suiteConfiguration;
  }

  @Override
  public StringBuffer getRequestURL(HttpServletRequest request) {
    String path = request.getRequestURI().substring(request.getContextPath().length());
    return new StringBuffer(suiteConfiguration.getBaseUri()).append(path);
  }
}
