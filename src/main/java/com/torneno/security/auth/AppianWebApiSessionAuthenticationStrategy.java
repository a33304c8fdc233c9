/*
 * Handles successful authentication for web API requests without building any session state: it
 * rejects users whose profile status is not 1 and otherwise publishes a success event. Unlike the
 * portal strategy it keeps no request flag, so every call that passes the check publishes an
 * event.
 */
package com.torneno.security.auth;

import com.torneno.suiteapi.personalization.UserProfile;
import com.torneno.suiteapi.security.auth.AppianUserDetails;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.session.SessionAuthenticationException;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;

public class AppianWebApiSessionAuthenticationStrategy implements SessionAuthenticationStrategy {
  private final AppianAuthenticationEventPublisher eventPublisher;

  public AppianWebApiSessionAuthenticationStrategy(AppianAuthenticationEventPublisher eventPublisher) {
    // A null publisher is rejected at construction with a NullPointerException.
    this.eventPublisher = Objects.requireNonNull(eventPublisher);
  }

  @Override
  public void onAuthentication(Authentication authentication, HttpServletRequest request, HttpServletResponse response) throws SessionAuthenticationException {
    // The principal must be an AppianUserDetails; any other type fails with a ClassCastException.
    AppianUserDetails userDetails = (AppianUserDetails) authentication.getPrincipal();
    UserProfile userProfile = userDetails.getUserProfile();
    
    // status 1 is an active user
    if (userProfile.getStatus() != 1) {
      // Throwing stops the authentication, and no success event is published for this user.
      throw new SessionAuthenticationException(String.format("The user [%s] is deactivated", userProfile.getUsername()));
    }
    
    eventPublisher.publishApplicationEvent(new AppianAuthenticationSuccessEvent(authentication));
  }

}
