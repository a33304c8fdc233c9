package com.torneno.security.auth.activity;

import com.torneno.security.auth.AuthenticationDetails;
import com.google.common.net.HostAndPort;

import java.sql.Timestamp;

/**
 * One row of user activity: the user, whether a system administrator, the sign-in details, the time
 * and path of the last request, the environment, the server and the session.
 */
public class UserActivityInfo {

  /** Property names of a row. */
  public enum Field {
    id, username, sysAdmin, details, lastRequestTs, requestPath, env, server, sessionUuid
  }

  private final String username;
  private final boolean sysAdmin;
  private final AuthenticationDetails details;
  private final Timestamp lastRequestTs;
  private final String requestPath;
  private final String env;
  private final String server;
  private final String sessionUuid;

  public UserActivityInfo(String username, boolean sysAdmin, AuthenticationDetails details, Timestamp lastRequestTs,
      String requestPath, String env, HostAndPort server, String sessionUuid) {
    this.username = username;
    this.sysAdmin = sysAdmin;
    this.details = details;
    this.lastRequestTs = lastRequestTs;
    this.requestPath = requestPath;
    this.env = env;
    this.server = server == null ? null : server.toString();
    this.sessionUuid = sessionUuid;
  }

  /** The row key: the session, or the user for requests without a session. */
  static String rowId(String username, String sessionUuid) {
    return sessionUuid != null ? sessionUuid : "user:" + username;
  }

  public String getId() {
    return rowId(username, sessionUuid);
  }

  public String getUsername() {
    return username;
  }

  public boolean isSysAdmin() {
    return sysAdmin;
  }

  public AuthenticationDetails getDetails() {
    return details;
  }

  public Timestamp getLastRequestTs() {
    return lastRequestTs;
  }

  public String getRequestPath() {
    return requestPath;
  }

  public String getServer() {
    return server;
  }

  public String getSessionUuid() {
    return sessionUuid;
  }
}
