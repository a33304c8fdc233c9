// Stand-in for the platform's design-object service contract (a host, not rebuilt).
package com.torneno.object;

/** Marks a service whose objects the platform lists as design objects (e.g. in the admin console). */
public interface AppianObjectEntityService {
}
