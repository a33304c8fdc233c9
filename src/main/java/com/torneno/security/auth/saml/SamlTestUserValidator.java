package com.torneno.security.auth.saml;

import com.torneno.security.auth.AutoCreateUserData;
import com.torneno.security.auth.UserCreator;
import com.torneno.security.auth.saml.exception.InvalidAppianUserException;
import com.torneno.suiteapi.personalization.UserProfile;

import java.util.Optional;

/**
 * In the test of SAML settings, stands for the creation of an unknown user: checks that the
 * assertion carries the user's values and returns the profile that would be created, without
 * creating it.
 */
public class SamlTestUserValidator implements UserCreator {

  @Override
  public UserProfile createAppianUser(AutoCreateUserData userData, Optional<String> authGroupUuid) {
    try {
      UserProfile profile = new UserProfile();
      profile.setUsername(userData.getUsername());
      profile.setFirstName(userData.getFirstName());
      profile.setLastName(userData.getLastName());
      profile.setEmail(userData.getEmailAddress());
      return profile;
    } catch (AutoCreateUserData.UserDataMissingException e) {
      throw new InvalidAppianUserException(e.getMessage());
    }
  }
}
