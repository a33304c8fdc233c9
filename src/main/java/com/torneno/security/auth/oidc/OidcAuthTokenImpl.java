/*
 * Wraps a completed OAuth2 login token, exposing it as the principal and the raw ID token string
 * as credentials, together with the request state.
 */
package com.torneno.security.auth.oidc;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.oauth2.client.authentication.OAuth2LoginAuthenticationToken;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;

public class OidcAuthTokenImpl extends AbstractAuthenticationToken implements OidcAuthToken {

  private static final long serialVersionUID = 1L;

  /**
   * Transient fields are skipped by Java serialization, so a deserialized token holds nulls here.
   */
  private final transient OAuth2LoginAuthenticationToken loginToken;

  private final transient OidcUser oidcUser;

  private final transient String state;

  public OidcAuthTokenImpl(OAuth2LoginAuthenticationToken loginToken, String state) {
    // No authorities are passed, and the token starts unauthenticated, as
    // AbstractAuthenticationToken does by default. The login token's principal must be an OidcUser
    // or the cast throws.
    super(null);
    this.loginToken = loginToken;
    this.oidcUser = (OidcUser) loginToken.getPrincipal();
    this.state = state;
  }

  @Override
  public Object getCredentials() {
    return oidcUser.getIdToken().getTokenValue();
  }

  @Override
  public Object getPrincipal() {
    return loginToken;
  }

  @Override
  public String getName() {
    return loginToken.getName();
  }

  @Override
  public String getState() {
    return state;
  }

}
