package com.torneno.security.changelog;

import com.torneno.kougar.mapper.returns.RoleMapUpdatesListener;

/**
 * Manages the synchronous role map update listeners. AutoCloseable, so it can be used in
 * try-with-resources.
 */
public interface SecurityChangelogService extends AutoCloseable {
    /**
     * Registers a Listener that will be triggered at the point of the Kougar Return Mapping.
     * 
     * @param listener the listener to register
     */
    void registerSynchronousListener(RoleMapUpdatesListener listener);

    /**
     * Remove all listeners.
     */
    void clearSynchronousListeners();
}
