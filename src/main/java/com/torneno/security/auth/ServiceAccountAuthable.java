/*
 * Marker interface with no methods, so implementing types are identified by type alone.
 */
package com.torneno.security.auth;

public interface ServiceAccountAuthable {}
