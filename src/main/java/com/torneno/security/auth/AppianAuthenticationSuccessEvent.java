package com.torneno.security.auth;

import org.springframework.security.authentication.event.AuthenticationSuccessEvent;
import org.springframework.security.core.Authentication;

/**
 * Custom authentication success event. Allows additional handlers to
 * hook into authentication lifecycle events.
 */
public class AppianAuthenticationSuccessEvent extends AuthenticationSuccessEvent {

  /**
   * @param authentication the authentication that was used for the login.
   */
  public AppianAuthenticationSuccessEvent(Authentication authentication) {
    // Adds no state to AuthenticationSuccessEvent. It exists so listeners can subscribe to this
    // type alone.
    super(authentication);  
  }

}
