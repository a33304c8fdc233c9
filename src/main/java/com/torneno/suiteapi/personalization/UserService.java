package com.torneno.suiteapi.personalization;

/**
 * Sign-in bookkeeping of directory users.
 */
public interface UserService {
  /** Records a sign-in attempt of the user. */
  void loginAttempt(String username, boolean success);
}
