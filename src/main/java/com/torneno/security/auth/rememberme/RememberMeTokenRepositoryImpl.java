/*
 * Adapts Spring Security's persistent-token repository calls onto RememberMeTokenService,
 * converting between PersistentRememberMeToken and the stored RememberMeToken. Reads, updates and
 * deletes run inside SpringSecurityContextHelper.runAsAdmin, while createNewToken calls the
 * service directly. The local-auth flag travels through
 * AppianPersistentTokenBasedRememberMeServices.localAuth: getTokenForSeries writes the stored
 * token's flag there, and createNewToken reads it when it persists a new series. On context
 * refresh the class also purges every token when remember-me settings beans exist but none is
 * enabled.
 */
package com.torneno.security.auth.rememberme;

import com.torneno.security.auth.SpringSecurityContextHelper;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.dao.DataAccessException;
import org.springframework.security.web.authentication.rememberme.PersistentRememberMeToken;

public class RememberMeTokenRepositoryImpl implements AppianPersistentTokenRepository, ApplicationListener<ContextRefreshedEvent> {

  private static final Logger LOG = Logger.getLogger(RememberMeTokenRepositoryImpl.class);

  private final RememberMeTokenService service;

  public RememberMeTokenRepositoryImpl(final RememberMeTokenService service) {
    this.service = service;
  }

  @Override
  public void createNewToken(PersistentRememberMeToken token) {
    // The flag comes from the shared holder rather than from the token, so whatever value was last
    // set there, for example by getTokenForSeries, is what gets stored.
    boolean isLocal = AppianPersistentTokenBasedRememberMeServices.localAuth.get();
    if (LOG.isDebugEnabled()) {
      LOG.debug("Creating new remember-me token: user=" + token.getUsername() + ", series=" + token.getSeries() + ", isLocalAuth=" + isLocal);
    }

    try {
      service.create(token.getUsername(), token.getSeries(), token.getTokenValue(), isLocal);
    } catch (Exception e) {
      // Any service failure, including the IllegalStateException for an unknown user, is rethrown
      // as a DataAccessException subtype that carries the user and series.
      throw new RememberMeTokenRepositoryException("Could not create new remember-me token. user=" + token.getUsername()
          + ", series=" + token.getSeries(), e);
    }
  }

  @Override
  public void updateToken(final String series, final String tokenValue, Date lastUsed) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Updating remember-me token for series: " + series);
    }
    try {
      SpringSecurityContextHelper.runAsAdmin(() -> service.updateToken(series, tokenValue));
    } catch (Exception e) {
      throw new RememberMeTokenRepositoryException("Could not update remember-me token. series=" + series, e);
    }
  }

  @Override
  public PersistentRememberMeToken getTokenForSeries(final String seriesId) {
    RememberMeToken appianToken = SpringSecurityContextHelper.runAsAdmin(new Callable<RememberMeToken>() {
      @Override
      public RememberMeToken call() throws Exception {
        return service.getBySeries(seriesId);
      }
    });

    // A missing series returns null without touching localAuth.
    if (appianToken == null) {
      LOG.debug("No remember-me token found for series: " + seriesId);
      return null;
    }
    AppianPersistentTokenBasedRememberMeServices.localAuth.set(appianToken.isLocalAuth());
    if (LOG.isDebugEnabled()) {
      LOG.debug("Found remember-me token: user=" + appianToken.getUsername() + ", series=" + appianToken.getSeries() +
          ", isLocalAuth=" + appianToken.isLocalAuth());
    }

    return new AppianPersistentRememberMeToken(
        appianToken.getUsername(), appianToken.getSeries(), appianToken.getToken(), appianToken.getCreatedTs(), appianToken.getUpdatedTs());
  }

  @Override
  public void removeUserTokens(final String username) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Removing remember-me tokens for user: " + username);
    }
    // An unknown username deletes nothing; see RememberMeTokenServiceImpl.deleteForUser.
    SpringSecurityContextHelper.runAsAdmin(() -> {
      service.deleteForUser(username);
    });
  }

  /**
   * Extends DataAccessException so that create and update failures surface as Spring data-access
   * errors.
   */
  private static class RememberMeTokenRepositoryException extends DataAccessException {

    private static final long serialVersionUID = 5276077302531335548L;

    public RememberMeTokenRepositoryException(String message, Throwable cause) {
      super(message, cause);
    }

  }

  /**
   * Purges all existing remember me tokens if no {@link RememberMeSettings} bean is enabled.
   */
  @Override
  public void onApplicationEvent(ContextRefreshedEvent event) {
    Map<String, RememberMeSettings> settingsMap = event.getApplicationContext().getBeansOfType(RememberMeSettings.class);

    // With no RememberMeSettings beans nothing is purged; with several, one enabled bean is enough
    // to keep the tokens, e.g. beans {false, true} OR to true and deleteAll is skipped.
    if (settingsMap.size() > 0) {
      boolean enabled = false;
      for (RememberMeSettings settings : settingsMap.values()) {
        enabled |= settings.isEnabled();
      }
      if (!enabled) {
        LOG.info("Revoking all remember me tokens because RememberMeSettings.enabled = false");
        SpringSecurityContextHelper.runAsAdmin(() -> {
          service.deleteAll();
        });
      }
    }
  }

  @Override
  public void deleteForSeries(String series) {
    // Deletes the single row keyed by this series.
    SpringSecurityContextHelper.runAsAdmin(() -> {
      service.deleteForSeries(series);
    });
  }
}
