/*
 * Reads settings from the conf.security configuration. The two email template JSP paths fall back
 * to built-in defaults when their keys are absent.
 */
package com.torneno.security;

import com.torneno.common.AppianVersion;
import com.torneno.common.config.AbstractConfiguration;
import com.google.common.annotations.VisibleForTesting;

import java.net.URL;

import org.apache.log4j.Logger;

/**
 * Configuration for security properties
 */
public class SecurityConfiguration extends AbstractConfiguration {
  private static final String DEFAULT_RESET_PASSWORD_JSP = "/ntf/emailHtml/resetPassword_emailHtml.jsp";
  private static final String DEFAULT_CREATE_USER_JSP = "/ntf/emailHtml/createUserPassword_emailHtml.jsp";

  
  private static final Logger LOG = Logger.getLogger(SecurityConfiguration.class);
  
  public SecurityConfiguration() {
    super("conf.security", true);
  }
  
  @VisibleForTesting
  SecurityConfiguration(URL appianHome) {
    super(appianHome, "conf.security", true);
  }
  
  public String getResetPasswordJSP() {
    return getString("pw.RESET_PASSWORD_JSP", DEFAULT_RESET_PASSWORD_JSP);
  }
  
  public String getCreateUserPasswordJSP() {
    return getString("pw.CREATE_USER_PASSWORD_JSP", DEFAULT_CREATE_USER_JSP);
  }
  
  public AppianVersion getBbMinVersion() {
    return getVersion("mobile.bb.MIN_VERSION");
  }
  
  /**
   * Returns the raw property object for any key, without the default value or type conversion that
   * the typed getters apply.
   */
  public Object getPropertyValue(String key) {
    return getConfiguration().getProperty(key);
  }
}
