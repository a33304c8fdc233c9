package com.torneno.common.event;

import com.torneno.services.ServiceContext;

/** Something a user did in a session (e.g. signing in). */
public class UserEvent {
  private final ServiceContext serviceContext;
  private final String sessionUuid;
  private final long timestamp = System.currentTimeMillis();

  public UserEvent(ServiceContext serviceContext, String sessionUuid) {
    this.serviceContext = serviceContext;
    this.sessionUuid = sessionUuid;
  }

  public ServiceContext getServiceContext() {
    return serviceContext;
  }

  /** May be null when the session has no uuid. */
  public String getSessionUuid() {
    return sessionUuid;
  }

  public long getTimestamp() {
    return timestamp;
  }
}
