/*
 * Delivers login events from one shared instance to the registered listeners, in registration
 * order. The copy-on-write list lets listeners be added or removed while onLogin is looping; that
 * loop keeps seeing the list as it was when it began.
 */
package com.torneno.common.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/** Hands user events to the registered listeners; a failing listener does not stop the others. */
public final class UserEventSource {
  private static final Logger LOG = Logger.getLogger(UserEventSource.class);
  private static final UserEventSource INSTANCE = new UserEventSource();

  private final List<UserEventListener> listeners = new CopyOnWriteArrayList<>();

  private UserEventSource() {
  }

  public static UserEventSource getInstance() {
    return INSTANCE;
  }

  public void addListener(UserEventListener listener) {
    listeners.add(listener);
  }

  public void removeListener(UserEventListener listener) {
    listeners.remove(listener);
  }

  public void onLogin(UserEvent event) {
    for (UserEventListener listener : listeners) {
      try {
        listener.onLogin(event);
      } catch (RuntimeException e) {
        // Only RuntimeException is caught here, so an Error thrown by a listener still ends the
        // loop and reaches the caller.
        LOG.error("A user event listener failed on login", e);
      }
    }
  }
}
