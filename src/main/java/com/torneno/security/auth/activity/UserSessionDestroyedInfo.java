package com.torneno.security.auth.activity;

import com.torneno.security.auth.AuthenticationDetails;
import com.torneno.security.auth.SecurityContext;

/**
 * A user session that ended; its id is the id of the activity row of that session.
 */
public class UserSessionDestroyedInfo {

  private final String username;
  private final String sessionUuid;

  public UserSessionDestroyedInfo(String username, AuthenticationDetails details, String sessionUuid) {
    this.username = username;
    this.sessionUuid = sessionUuid;
  }

  public UserSessionDestroyedInfo(SecurityContext securityContext, AuthenticationDetails details, String sessionUuid) {
    this(securityContext.getName(), details, sessionUuid);
  }

  public String getId() {
    return UserActivityInfo.rowId(username, sessionUuid);
  }
}
