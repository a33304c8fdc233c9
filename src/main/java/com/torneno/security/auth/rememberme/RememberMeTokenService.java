package com.torneno.security.auth.rememberme;

/**
 * Tokens are identified by their series. The username links each token to an existing user.
 */
public interface RememberMeTokenService {
  /**
   * The implementation returns null for an unknown series.
   */
  RememberMeToken getBySeries(String series);
  
  RememberMeToken create(String username, String series, String tokenValue, boolean isLocalAuth);
  
  /**
   * Updates the token for the given series.
   * @param series the given series identifier
   * @param tokenValue the updated token.
   * @return The updated token.
   */
  RememberMeToken updateToken(String series, String tokenValue);
  
  /**
   * deletes all tokens for the given username
   * 
   * @param username the user whose tokens will be deleted
   */
  void deleteForUser(String username);

  /**
   * Removes tokens for every user.
   */
  void deleteAll();

  void deleteForSeries(String series);
}
