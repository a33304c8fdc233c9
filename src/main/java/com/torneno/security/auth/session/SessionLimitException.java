/*
 * Authentication failure for a user who would exceed the concurrent session limit, carrying that
 * username and the maximum in force.
 */
package com.torneno.security.auth.session;

import org.springframework.security.web.authentication.session.SessionAuthenticationException;

public class SessionLimitException extends SessionAuthenticationException {

  private static final long serialVersionUID = 1L;

  private String username;
  private int maxSessions;

  /**
   * This form leaves username null and maxSessions zero.
   */
  public SessionLimitException(String msg) {
    super(msg);
  }

  public SessionLimitException(String msg, String username, int maxSessions) {
    super(msg);
    this.username = username;
    this.maxSessions = maxSessions;
  }
}
