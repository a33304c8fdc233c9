// Stand-in for the platform's discussion forums service (a host, not rebuilt): keeps the users the
// forums know in memory.
package com.torneno.suiteapi.forums;

import com.torneno.suiteapi.common.exceptions.InvalidUserException;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Forum permissions of one user. A user the forums know may view and post: the permissions are
 * {view, post}. A user they do not know yet gets an {@link InvalidUserException} until
 * {@link #notifyUserCreation} is called for that user.
 */
public class DiscussionMetadataCoreServiceImpl implements DiscussionMetadataCoreService {

  private static final Set<String> KNOWN_USERS = ConcurrentHashMap.newKeySet();

  private final String username;

  public DiscussionMetadataCoreServiceImpl(String username) {
    this.username = username;
  }

  @Override
  public boolean[] getApplicationPermissions() {
    if (username == null || !KNOWN_USERS.contains(username)) {
      throw new InvalidUserException("The forums do not know the user " + username);
    }
    return new boolean[] {true, true};
  }

  @Override
  public void notifyUserCreation(String username) {
    KNOWN_USERS.add(username);
  }
}
