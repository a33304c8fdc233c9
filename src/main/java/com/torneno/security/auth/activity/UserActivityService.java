package com.torneno.security.auth.activity;

import com.google.common.net.HostAndPort;

import java.util.List;

/**
 * Keeps one row per active user session (or per user for requests without a session): who, when,
 * where; used to count a user's live sessions and to list active users.
 */
public interface UserActivityService {

  void recordLogin(UserActivityInfo info);

  void recordActivity(UserActivityInfo info);

  void recordSessionDestroyed(UserSessionDestroyedInfo info);

  void deleteStatefulSessionsForServer(HostAndPort server);

  void deleteAll();

  List<UserActivityInfo> getActivity(int maxResults);

  List<UserActivityInfo> getActivityForUser(String username);

  long getActivityCount();

  long getActivityCountForUser(String username, long windowMillis);
}
