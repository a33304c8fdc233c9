package com.torneno.security.auth;

import com.torneno.suiteapi.personalization.UserProfile;

import java.util.Optional;

/**
 * Creates or updates the platform user from the data of an outside identity provider.
 */
public interface UserSyncer {

  UserProfile createAppianUser(AutoSyncUserData userData, Optional<String> authGroupUuid,
      String groupTypeUuid, String groupAttributeName);

  UserProfile updateAppianUser(AutoSyncUserData userData, UserProfile existingUser,
      String groupTypeUuid, String groupAttributeName) throws Exception;
}
