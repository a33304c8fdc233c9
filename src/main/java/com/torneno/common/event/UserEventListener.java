package com.torneno.common.event;

/** Told of user events by {@link UserEventSource}. */
public interface UserEventListener {

  void onLogin(UserEvent event);
}
