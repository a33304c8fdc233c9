package com.torneno.security.auth;

import java.util.Set;

/**
 * A sign-in method's settings that name groups of users (authentication groups).
 */
public interface AuthConfiguration {

  Set<String> getAllGroupUuids();
}
