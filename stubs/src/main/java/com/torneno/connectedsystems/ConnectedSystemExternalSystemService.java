// Stand-in for the platform's connected systems credential service (a host, not rebuilt).
package com.torneno.connectedsystems;

import com.torneno.exceptions.ObjectNotFoundException;

import java.util.Optional;

/** Keeps the current user's OAuth tokens for a connected system, named by its key. */
public interface ConnectedSystemExternalSystemService {

  /** @throws ObjectNotFoundException when no connected system has the key */
  void persistToken(String key, String accessToken, String expiresInSeconds, String refreshToken) throws ObjectNotFoundException;

  Optional<String> getOAuthAccessToken(String key);

  Optional<String> getOAuthRefreshToken(String key);
}
