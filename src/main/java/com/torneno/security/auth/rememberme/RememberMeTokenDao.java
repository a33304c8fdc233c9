package com.torneno.security.auth.rememberme;

import com.torneno.common.persistence.GenericDao;
import com.torneno.security.user.User;

/**
 * Tokens are keyed by their series string. Implementations delete every token of the user, however
 * many series they have.
 */
public interface RememberMeTokenDao extends GenericDao<RememberMeToken, String> {

  /**
   * Delete all existing remember me tokens for a given user.
   * 
   * @param user the user to remove tokens.
   */
  void removeTokensForUser(User user);
}
