package com.torneno.security.auth;

import com.torneno.common.config.AdminServicesProvider;
import com.torneno.suiteapi.personalization.UserProfile;
import com.torneno.suiteapi.personalization.UserProfileService;

import java.util.Optional;

/**
 * Creates the user an outside identity provider names (as {@link ExternalAuthUserCreator} does, in
 * the authentication group when there is one), and keeps the names and e-mail address of an
 * existing user in step with the provider's values when the settings say so. The directory has no
 * group types or group attributes, so group memberships are not synced.
 */
public class UserSyncerImpl implements UserSyncer {
  private final AdminServicesProvider adminServicesProvider;
  private final UserCreator userCreator;

  public UserSyncerImpl(AdminServicesProvider adminServicesProvider, UserCreator userCreator) {
    this.adminServicesProvider = adminServicesProvider;
    this.userCreator = userCreator;
  }

  @Override
  public UserProfile createAppianUser(AutoSyncUserData userData, Optional<String> authGroupUuid,
      String groupTypeUuid, String groupAttributeName) {
    return userCreator.createAppianUser(new AutoCreateUserData() {
      @Override
      public String getUsername() {
        return userData.getUsername();
      }

      @Override
      public String getFirstName() throws UserDataMissingException {
        return required(userData.getFirstName(), "first name");
      }

      @Override
      public String getLastName() throws UserDataMissingException {
        return required(userData.getLastName(), "last name");
      }

      @Override
      public String getEmailAddress() throws UserDataMissingException {
        return required(userData.getEmailAddress(), "e-mail address");
      }
    }, authGroupUuid);
  }

  private static String required(Optional<String> value, String what) throws AutoCreateUserData.UserDataMissingException {
    return value.orElseThrow(() -> new AutoCreateUserData.UserDataMissingException("No " + what + " was given"));
  }

  @Override
  public UserProfile updateAppianUser(AutoSyncUserData userData, UserProfile existingUser,
      String groupTypeUuid, String groupAttributeName) throws Exception {
    if (!userData.syncUserAttributes()) {
      return existingUser;
    }
    userData.getFirstName().ifPresent(existingUser::setFirstName);
    userData.getLastName().ifPresent(existingUser::setLastName);
    userData.getEmailAddress().ifPresent(existingUser::setEmail);
    UserProfileService userProfileService = adminServicesProvider.userProfileService();
    userProfileService.updateUser(existingUser);
    return userProfileService.getUser(existingUser.getUsername());
  }
}
