/*
 * Manages role map update listeners held in a collection owned by ReturnConversionMap.
 * Registration adds a listener only when that collection is empty, clearing empties it, and
 * closing the service also clears it.
 */
package com.torneno.security.changelog;

import com.torneno.kougar.mapper.returns.ReturnConversionMap;
import com.torneno.kougar.mapper.returns.RoleMapUpdatesListener;

import java.util.Collection;

public class SecurityChangelogServiceImpl implements SecurityChangelogService {
    @Override
    public void close() throws Exception {
        // Closing clears every listener in the shared collection, including listeners this
        // instance did not register.
        clearSynchronousListeners();
    }

    // The listeners are held statically by ReturnConversionMap
    private Collection<RoleMapUpdatesListener> getRoleMapUpdateListeners() {
        return ReturnConversionMap.getRoleMapUpdatesListener();
    }

    // Only registers the listener if none is registered yet
    @Override
    public void registerSynchronousListener(RoleMapUpdatesListener listener) {
        Collection<RoleMapUpdatesListener> listeners = getRoleMapUpdateListeners();
        if (listeners.isEmpty()) {
            getRoleMapUpdateListeners().add(listener);
        }
    }

    @Override
    public void clearSynchronousListeners() {
        getRoleMapUpdateListeners().clear();
    }
}
