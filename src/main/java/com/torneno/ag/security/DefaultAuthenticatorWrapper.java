package com.torneno.ag.security;

import com.torneno.security.auth.ConditionalAuthenticatorWrapper;
import com.torneno.security.auth.GroupServiceHelper;
import com.torneno.suite.cfg.SamlConfiguration;
import com.torneno.suiteapi.personalization.UserProfile;
import com.torneno.suiteapi.security.auth.AppianUserDetailsService;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;

/**
 * Signs in with the username and password stored in the platform (form and basic sign-in). It is
 * the last authenticator of the chain: the SAML authenticator ahead of it already refuses a
 * password sign-in of users who must use SAML.
 */
public class DefaultAuthenticatorWrapper extends ConditionalAuthenticatorWrapper {

  private final DefaultAuthenticator defaultAuthenticator;

  public DefaultAuthenticatorWrapper(AppianUserDetailsService appianUserDetailsService,
      DefaultAuthenticator defaultAuthenticator, SamlConfiguration samlConfig, GroupServiceHelper groupServiceHelper) {
    super(appianUserDetailsService, AuthenticationProviderType.INTERNAL_PROVIDER);
    this.defaultAuthenticator = defaultAuthenticator;
  }

  @Override
  protected boolean shouldUseAuthenticator(Authentication authentication) {
    return supports(authentication.getClass());
  }

  @Override
  protected boolean supports(Class<? extends Object> authenticationBeanClass) {
    return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authenticationBeanClass);
  }

  @Override
  protected UserProfile authenticate(Authentication authentication) {
    Object credentials = authentication.getCredentials();
    return defaultAuthenticator.authenticate(authentication.getName(), credentials == null ? null : credentials.toString());
  }
}
