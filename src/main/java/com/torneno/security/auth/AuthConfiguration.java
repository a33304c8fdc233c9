package com.torneno.security.auth;

import java.util.Collection;

/**
 * A sign-in method's settings that name groups of users (authentication groups).
 */
public interface AuthConfiguration {

  Collection<String> getAllGroupUuids();
}
