/*
 * Keeps the activity rows in a ConcurrentHashMap keyed by row id, which is the session uuid or
 * "user:" plus the username. Sign-ins and later requests both overwrite the row under that id, so
 * each session holds only its latest request, and a session's end removes the row by the same id.
 * Both list queries use one order: latest first, then username.
 */
package com.torneno.security.auth.activity;

import com.google.common.net.HostAndPort;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Keeps the activity rows in memory of this server, keyed by row id.
 */
public class UserActivityServiceMemImpl implements UserActivityService {

  /**
   * Rows with the newest lastRequestTs come first and rows with no timestamp go last. Rows with
   * equal times sort by username ascending, so a row at 10:05 lists before one at 10:00.
   */
  private static final Comparator<UserActivityInfo> LATEST_FIRST =
      Comparator.comparing(UserActivityInfo::getLastRequestTs, Comparator.nullsLast(Comparator.reverseOrder()))
          .thenComparing(UserActivityInfo::getUsername, Comparator.nullsLast(Comparator.naturalOrder()));

  private final Map<String, UserActivityInfo> rows = new ConcurrentHashMap<>();

  @Override
  public void recordLogin(UserActivityInfo info) {
    rows.put(info.getId(), info);
  }

  @Override
  public void recordActivity(UserActivityInfo info) {
    rows.put(info.getId(), info);
  }

  @Override
  public void recordSessionDestroyed(UserSessionDestroyedInfo info) {
    rows.remove(info.getId());
  }

  @Override
  public void deleteStatefulSessionsForServer(HostAndPort server) {
    String serverName = server.toString();
    // Only rows that have a session uuid and were recorded on this server are dropped; sessionless
    // "user:" rows stay.
    rows.values().removeIf(r -> r.getSessionUuid() != null && serverName.equals(r.getServer()));
  }

  @Override
  public void deleteAll() {
    rows.clear();
  }

  @Override
  public List<UserActivityInfo> getActivity(int maxResults) {
    return rows.values().stream().sorted(LATEST_FIRST).limit(maxResults).collect(Collectors.toList());
  }

  @Override
  public List<UserActivityInfo> getActivityForUser(String username) {
    return rows.values().stream().filter(r -> username.equals(r.getUsername())).sorted(LATEST_FIRST)
        .collect(Collectors.toList());
  }

  @Override
  public long getActivityCount() {
    return rows.size();
  }

  /** The user's sessions (rows with a session) active within the window. */
  @Override
  public long getActivityCountForUser(String username, long windowMillis) {
    // With now = 1,000,000 and a window of 600,000, since is 400,000: a row at 400,000 counts and
    // one at 399,999 does not. Sessionless rows never count.
    long since = System.currentTimeMillis() - windowMillis;
    return rows.values().stream()
        .filter(r -> username.equals(r.getUsername()) && r.getSessionUuid() != null)
        .filter(r -> r.getLastRequestTs() != null && r.getLastRequestTs().getTime() >= since)
        .count();
  }
}
