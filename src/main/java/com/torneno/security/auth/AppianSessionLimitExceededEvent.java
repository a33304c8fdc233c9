package com.torneno.security.auth;

import com.torneno.security.auth.session.SessionLimitException;

import org.springframework.security.authentication.event.AbstractAuthenticationFailureEvent;
import org.springframework.security.core.Authentication;

/**
 * Published when a sign-in is refused because the user already has the maximum number of sessions.
 */
public class AppianSessionLimitExceededEvent extends AbstractAuthenticationFailureEvent {

  public AppianSessionLimitExceededEvent(Authentication authentication, SessionLimitException exception) {
    super(authentication, exception);
  }
}
