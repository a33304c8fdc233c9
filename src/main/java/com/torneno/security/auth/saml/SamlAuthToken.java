package com.torneno.security.auth.saml;

import java.util.Collections;

import org.opensaml.common.binding.SAMLMessageContext;
import org.springframework.security.authentication.AbstractAuthenticationToken;

/**
 * A SAML Response received from the identity provider, not yet validated. The name is the
 * username the Response asserts; the credentials are the decoded message context.
 */
public class SamlAuthToken extends AbstractAuthenticationToken {
  private static final long serialVersionUID = 1L;

  private final String username;
  private final transient SAMLMessageContext messageContext;

  public SamlAuthToken(String username, SAMLMessageContext messageContext) {
    super(Collections.emptyList());
    this.username = username;
    this.messageContext = messageContext;
  }

  @Override
  public Object getCredentials() {
    return messageContext;
  }

  @Override
  public Object getPrincipal() {
    return username;
  }

  @Override
  public String getName() {
    return username == null ? "" : username;
  }
}
