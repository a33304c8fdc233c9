// Stand-in for the platform's discussion forums service (a host, not rebuilt).
package com.torneno.suiteapi.forums;

import com.torneno.suiteapi.common.exceptions.InvalidUserException;

public interface DiscussionMetadataCoreService {

  /**
   * The current user's forum application permissions.
   *
   * @throws InvalidUserException when the forums do not know the user yet
   */
  boolean[] getApplicationPermissions();

  /** Makes the forums know a newly created user. */
  void notifyUserCreation(String username);
}
