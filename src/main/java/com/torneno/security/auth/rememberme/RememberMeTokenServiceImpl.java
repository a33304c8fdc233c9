/*
 * Transactional service that looks up users through UserDao and reads, creates, rotates and
 * deletes remember-me tokens through RememberMeTokenDao, using the series string as the token's
 * key. Each public method runs in its own transaction; getBySeries and create also carry the
 * primary-data-source annotation.
 */
package com.torneno.security.auth.rememberme;

import com.torneno.security.user.User;
import com.torneno.security.user.persistence.UserDao;
import com.torneno.security.user.service.EnsureCurrentUserIsInPrimaryDataSourceAspect;

import java.sql.Timestamp;

import org.springframework.transaction.annotation.Transactional;

public final class RememberMeTokenServiceImpl implements RememberMeTokenService {

  private final RememberMeTokenDao tokenDao;
  private final UserDao userDao;

  public RememberMeTokenServiceImpl(RememberMeTokenDao tokenDao, UserDao userDao) {
    this.tokenDao = tokenDao;
    this.userDao = userDao;
  }

  @EnsureCurrentUserIsInPrimaryDataSourceAspect.RequiresCurrentUserInPrimaryDataSource
  @Transactional
  @Override
  public RememberMeToken getBySeries(String series) {
    RememberMeToken token = tokenDao.get(series);
    if(token == null) {
      return null;
    }
   //fetch the user object so that we don't get hibernate lazy loading exception.
    token.getUsername();
    return token;
  }

  @EnsureCurrentUserIsInPrimaryDataSourceAspect.RequiresCurrentUserInPrimaryDataSource
  @Transactional
  @Override
  public RememberMeToken create(String username, String series, String tokenValue, boolean isLocalAuth) {
    // Creation needs an existing user record, which is linked to the token; an unknown username
    // throws IllegalStateException instead of storing a token with no user.
    User user = userDao.getByUsername(username);
    if(user == null) {
      throw new IllegalStateException("The user " + username + " does not exist.");
    }
    RememberMeToken token = new RememberMeToken(username, series, tokenValue, isLocalAuth);
    token.setUser(user);
    tokenDao.create(token);
    return token;
  }


  @Transactional
  @Override
  public RememberMeToken updateToken(String series, String tokenValue) {
    // Rotation requires the series to exist. The new token value and the current time are written
    // together, so the updated time moves only when the value is rotated.
    RememberMeToken token = tokenDao.get(series);
    if(token == null) {
      throw new IllegalStateException("Cannot find remember-me token to update. series=" + series);
    }
    token.setToken(tokenValue);
    // update the last used timestamp for this token
    token.setUpdatedTs(new Timestamp(System.currentTimeMillis()));
    tokenDao.update(token);
    return token;
  }


  @Transactional
  @Override
  public void deleteForUser(String username) {
    // An unknown username silently deletes nothing rather than throwing, unlike create.
    User user = userDao.getByUsername(username);
    if(user != null) {
      tokenDao.removeTokensForUser(user);
    }
  }

  @Transactional
  @Override
  public void deleteAll() {
    tokenDao.deleteAll();
  }

  @Transactional
  @Override
  public void deleteForSeries(String series) {
    // Deletes by primary key, which is the series.
    tokenDao.delete(series);
  }
}
