/*
 * Coordinates OIDC test mode by storing test data, reading it per request, exposing test settings
 * and a client registration, toggling use of test data and recording the last test's success.
 */
package com.torneno.security.auth.oidc.test;

import com.torneno.security.auth.oidc.persistence.entities.OidcSettings;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.oauth2.client.registration.ClientRegistration;

public interface OidcTestStateManager {
  void setOidcTestData(OidcTestData oidcTestData);

  OidcTestData getOidcTestData(HttpServletRequest httpServletRequest);

  OidcSettings getOidcSettings();

  ClientRegistration getTestClientRegistration();

  void startUsingTestData();

  void stopUsingTestData();

  boolean shouldUseTestData();

  void markTestCompletedWithSuccess(boolean success);

  boolean isLastTestSuccessful();

  boolean isTestModeUnavailable();
}
