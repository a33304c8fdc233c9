package com.torneno.services;

/**
 * A service whose calls act for the user of the service context it was obtained with.
 */
public interface ContextSensitiveService {
}
