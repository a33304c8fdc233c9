package com.torneno.security.auth;

import com.torneno.exceptions.InboundAuthenticationException;

/**
 * User lookups for inbound authentication; implementations may fold every failure into
 * InboundAuthenticationException.
 */
public interface InboundAuthUserService {
  /**
   * Given a user ID, will return the corresponding username.
   * @param userId ID of user that you want to retrieve a username for
   * @return username corresponding to user ID.
   * @throws InboundAuthenticationException implementations may choose to catch all errors and throw this kind of exception
   */
  String getUsernameFromId(final long userId) throws InboundAuthenticationException;

  /**
   * Given a username string, will return whether the user is deactivated or not
   * @param username to be checked
   * @return boolean on whether the corresponding user is deactivated
   * @throws InboundAuthenticationException implementations may choose to catch all errors and throw this kind of exception
   */
  boolean isDeactivated(final String username) throws InboundAuthenticationException;
}
