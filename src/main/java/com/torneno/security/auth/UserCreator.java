package com.torneno.security.auth;

import com.torneno.suiteapi.personalization.UserProfile;

import java.util.Optional;

/**
 * Creates the platform user for a person who signed in through an outside identity provider.
 */
public interface UserCreator {

  UserProfile createAppianUser(AutoCreateUserData userData, Optional<String> authGroupUuid);
}
