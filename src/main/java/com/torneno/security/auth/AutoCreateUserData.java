package com.torneno.security.auth;

/**
 * The profile values an outside identity provider supplies for creating a user.
 */
public interface AutoCreateUserData {

  String getUsername() throws UserDataMissingException;

  String getFirstName() throws UserDataMissingException;

  String getLastName() throws UserDataMissingException;

  String getEmailAddress() throws UserDataMissingException;

  /**
   * The identity provider did not send a value that is needed.
   */
  class UserDataMissingException extends Exception {
    public UserDataMissingException(String message) {
      super(message);
    }
  }
}
