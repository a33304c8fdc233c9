/*
 * Spring Security authentication provider that passes token checks to a CompositeAuthenticator and
 * turns the returned user details into an authenticated token. The no-argument constructor builds
 * the composite from the defaultAuthenticatorWrapper bean alone, so the application context must
 * already be available. The other constructor accepts any composite.
 */
package com.torneno.security.auth;

import com.torneno.ag.security.DefaultAuthenticatorWrapper;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.suiteapi.security.auth.AppianUserDetails;
import com.google.common.collect.ImmutableList;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

public class AppianAuthenticationProvider implements AuthenticationProvider {

  private final CompositeAuthenticator compositeAuthenticator;

  public AppianAuthenticationProvider() {
    // The looked-up bean is the one wrapper in the composite's list.
    DefaultAuthenticatorWrapper defaultAuthenticator = ApplicationContextHolder.getBean("defaultAuthenticatorWrapper", DefaultAuthenticatorWrapper.class);
    ImmutableList<ConditionalAuthenticatorWrapper> authenticators = new ImmutableList.Builder<ConditionalAuthenticatorWrapper>()
      .add(defaultAuthenticator)
      .build();
    compositeAuthenticator = new CompositeAuthenticator(authenticators);
  }

  public AppianAuthenticationProvider(CompositeAuthenticator compositeAuthenticator) {
    this.compositeAuthenticator = compositeAuthenticator;
  }

  @Override
  public boolean supports(Class<? extends Object> authenticationBeanClass) {
    // Spring asks this before calling authenticate, so token types the composite rejects never
    // reach it.
    return compositeAuthenticator.supports(authenticationBeanClass);
  }

  @Override
  public Authentication authenticate(Authentication authToken) throws AuthenticationException {
    try {
      AppianUserDetails ud = compositeAuthenticator.authenticateUser(authToken);
      // A password sign-in gives the user's secure credentials store key (per-user values need it).
      if (ud.getScsKey() == null && authToken.getCredentials() instanceof String) {
        ud.setScsKey(((String) authToken.getCredentials()).toCharArray());
      }
      // The result carries the user details as principal and their authorities, with null
      // credentials so the password is not held on the returned token. The request details are
      // copied from the incoming token.
      UsernamePasswordAuthenticationToken resultAuth = new UsernamePasswordAuthenticationToken(ud, null, ud.getAuthorities());
      resultAuth.setDetails(authToken.getDetails());
      return resultAuth;
    } catch (AuthenticationException e) {
      throw e;
    } catch (Exception e) {
      throw new AuthenticationServiceException("Error while trying to authenticate the token: "
          + authToken, e);
    }
  }
}
