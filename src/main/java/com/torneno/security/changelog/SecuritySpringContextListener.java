/*
 * Ties the role map update listener to the Spring context lifecycle through
 * SecurityChangelogService. A refresh while any listener is already registered adds nothing, so
 * repeated refresh events leave the collection unchanged. A close empties the collection
 * regardless of who registered its listeners.
 */
package com.torneno.security.changelog;

import com.torneno.kougar.mapper.returns.RoleMapUpdatesListener;

import java.util.Objects;

import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;

public class SecuritySpringContextListener implements ApplicationListener<ApplicationContextEvent> {

    private final SecurityChangelogService changeLogService;
    private final RoleMapUpdatesListener roleMapUpdateListener;

    public SecuritySpringContextListener(SecurityChangelogService changeLogService, RoleMapUpdatesListener roleMapUpdateListener) {
        // Both collaborators are required, so a null fails at construction rather than on the
        // first event.
        this.changeLogService = Objects.requireNonNull(changeLogService);
        this.roleMapUpdateListener = Objects.requireNonNull(roleMapUpdateListener);
    }

    /**
     * Registers the role map update listener when the context is refreshed and clears the listeners when it is closed.
     */
    @Override
    public void onApplicationEvent(ApplicationContextEvent event) {
        // Other context events, such as start and stop, are ignored.
        if (event instanceof ContextRefreshedEvent) {
            changeLogService.registerSynchronousListener(roleMapUpdateListener);
        } else if (event instanceof ContextClosedEvent) {
            changeLogService.clearSynchronousListeners();
        }
    }
}
