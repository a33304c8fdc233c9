/*
 * Rejects requests from mobile clients that fail configured requirements before they reach the
 * rest of the filter chain. For a request whose User-Agent parses as mobile, validate checks the
 * client app version, then the passcode header, then the device OS version, and the first failure
 * throws an AuthenticationException. doFilter catches it, lets the injected entry point write the
 * error response and stops the chain. Requests that pass, and non-mobile requests, continue
 * unchanged. Minimum versions are read from configuration on every check.
 */
package com.torneno.security.auth;

import com.torneno.common.AppianVersion;
import com.torneno.security.SecurityConfiguration;
import com.torneno.security.auth.UserAgent.Client;
import com.torneno.security.auth.mobile.NewerClientVersionRequiredException;
import com.torneno.security.auth.mobile.NewerOSVersionRequiredException;
import com.torneno.security.auth.mobile.PasscodeLockRequiredException;
import com.torneno.suite.cfg.AdminSecurityConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.web.filter.GenericFilterBean;

/**
 * This filter determines whether a mobile client meets all the necessary
 * requirements in order to properly connect and use the Appian server.
 * Mobile client requirements checked are the following:
 * <ul>
 *   <li>Client version: The version of the mobile client is new enough
 *   <li>Native Passcode Lock: Has a passcode lock enabled on the device
 *   <li>Mobile OS version: The operating system of the device is new enough
 * </ul>
 */
public class MobileClientValidationFilter extends GenericFilterBean {
  private static final Logger LOG = Logger.getLogger(MobileClientValidationFilter.class);

  private final AuthenticationEntryPoint authenticationEntryPoint;

  public MobileClientValidationFilter(AuthenticationEntryPoint authenticationEntryPoint) {
    // A null entry point fails here with NullPointerException, so doFilter never has to check it.
    this.authenticationEntryPoint = Preconditions.checkNotNull(authenticationEntryPoint);
  }

  @Override
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws
      ServletException, IOException {
    HttpServletRequest request = (HttpServletRequest) servletRequest;
    HttpServletResponse response = (HttpServletResponse) servletResponse;

    try {
      validate(request);
    } catch (AuthenticationException exception) {
      authenticationEntryPoint.commence(request, response, exception);
      // Returning skips chain.doFilter, so the rejected request never reaches later filters or the
      // servlet.
      return;
    }
    chain.doFilter(request, response);
  }

  protected void validate(HttpServletRequest request) throws AuthenticationException {
    String userAgentString = request.getHeader("User-Agent");
    UserAgent userAgent = new UserAgent(userAgentString);

    if (userAgent.isMobile()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Starting mobile client validation. " + userAgent);
      }
      // The checks run in this order, so a client that is both out of date and lacks a passcode is
      // reported as needing a newer client version.
      validateVersion(userAgent);
      validatePasscode(request);
      validateMobileOSVersion(userAgent);
    }
  }

  protected void validateVersion(UserAgent userAgent) {
    Client client = userAgent.getClient();
    AppianVersion clientVersion = userAgent.getVersion();
    AppianVersion minVersion = getMinVersion(client);

    // Only a strictly lower version fails; a client exactly at the minimum passes.
    if (clientVersion.compareTo(minVersion) < 0) {
      throw new NewerClientVersionRequiredException(clientVersion, minVersion);
    }
  }

  protected void validatePasscode(HttpServletRequest request) {
    AdminSecurityConfiguration config =
        ConfigurationFactory.getConfiguration(AdminSecurityConfiguration.class);

    // The header is consulted only when configuration requires a passcode; in that case anything
    // other than a case-insensitive "true", including a missing header, throws
    // PasscodeLockRequiredException.
    if (config.getMobileRequiresPasscode()) {
      String passcodeString = request.getHeader("Passcode-Enabled");
      boolean passcodeEnabled = Boolean.parseBoolean(passcodeString);

      if (!passcodeEnabled) {
        throw new PasscodeLockRequiredException();
      }
    }
  }

  protected void validateMobileOSVersion(UserAgent userAgent) {
    Client client = userAgent.getClient();
    AppianVersion clientMobileOSVersion = userAgent.getMobileOsVersion();
    AppianVersion minMobileOSVersion = getMinMobileOSVersion(client);

    if (clientMobileOSVersion.compareTo(minMobileOSVersion) < 0) {
      throw new NewerOSVersionRequiredException(clientMobileOSVersion.toString(), minMobileOSVersion.toString(),
          client.displayName);
    }
  }

  protected AppianVersion getMinVersion(Client client) {
    AdminSecurityConfiguration adminSecurityConfig =
        ConfigurationFactory.getConfiguration(AdminSecurityConfiguration.class);
    SecurityConfiguration config =
        ConfigurationFactory.getConfiguration(SecurityConfiguration.class);

    // Android and iOS minimums come from the admin security configuration and the BlackBerry
    // minimum from the general security configuration; any other client is compared with the empty
    // version constant.
    switch (client) {
      case ANDROID:
        return adminSecurityConfig.getAndroidMinVersion();
      case BLACKBERRY:
        return config.getBbMinVersion();
      case IOS:
        return adminSecurityConfig.getIosMinVersion();
      default:
        return AppianVersion.emptyVersion;
    }
  }

  protected AppianVersion getMinMobileOSVersion(Client client) {
    AdminSecurityConfiguration adminSecurityConfig = ConfigurationFactory.getConfiguration(
        AdminSecurityConfiguration.class);

    // Starts as the empty version so that clients other than Android and iOS are compared with it
    // instead of a configured OS minimum.
    AppianVersion mobileOsVersion = AppianVersion.emptyVersion;

    if (client.equals(Client.ANDROID)) {
      mobileOsVersion = adminSecurityConfig.getAndroidMinOS();
    } else if (client.equals(Client.IOS)) {
      mobileOsVersion = adminSecurityConfig.getIosMinOS();
    }

    return mobileOsVersion;
  }

}
