package com.torneno.ag;

import com.torneno.suiteapi.personalization.UserProfile;
import com.torneno.suiteapi.personalization.UserService;

public interface ExtendedUserService extends UserService {
  /** The user's profile; its status is 0 when the user is deactivated. */
  UserProfile getUser(String username);
}
