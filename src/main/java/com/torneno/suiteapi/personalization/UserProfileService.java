package com.torneno.suiteapi.personalization;

import com.torneno.suiteapi.common.exceptions.InvalidUserException;

/**
 * Creates and reads user profiles.
 */
public interface UserProfileService {
  /** Creates the user (with the profile's password, hashed) and returns its username. */
  String createUser(UserProfile profile);

  /** The profile of the user; InvalidUserException when there is no such user. */
  UserProfile getUser(String username) throws InvalidUserException;

  /** Saves the profile's names and e-mail address on the user of that username. */
  void updateUser(UserProfile profile) throws InvalidUserException;
}
