/*
 * Hibernate-backed store for remember-me tokens keyed by series string; removeTokensForUser
 * deletes every row whose "user" property matches the given user.
 */
package com.torneno.security.auth.rememberme;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.security.user.User;

public class RememberMeTokenDaoHbImpl extends GenericDaoHbImpl<RememberMeToken, String> implements RememberMeTokenDao {

  public RememberMeTokenDaoHbImpl(DaoContext context) {
    super(context);
  }

  @Override
  public void removeTokensForUser(User user) {
    deleteByProperty("user", user);
  }
}
