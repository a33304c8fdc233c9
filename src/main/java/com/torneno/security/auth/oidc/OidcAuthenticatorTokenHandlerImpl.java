/*
 * Stores the access token, its remaining lifetime in seconds and the refresh token from an OIDC
 * login context under the given key, using ConnectedSystemExternalSystemService. The caller must
 * pass user details whose login context is the OIDC type, because persistTokens casts it without a
 * check.
 */
package com.torneno.security.auth.oidc;

import com.torneno.connectedsystems.ConnectedSystemExternalSystemService;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.suiteapi.security.auth.AppianUserDetails;
import com.google.common.annotations.VisibleForTesting;

import java.time.Clock;
import java.time.Duration;
import java.time.temporal.ChronoUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OidcAuthenticatorTokenHandlerImpl implements OidcAuthenticatorTokenHandler {

    private static final Logger LOG = LoggerFactory.getLogger(OidcAuthenticatorTokenHandlerImpl.class);

    private final ConnectedSystemExternalSystemService connectedSystemExternalSystemService;

    /**
     * Not final so that setClock can swap in a fixed clock for tests; it defaults to system UTC.
     */
    private Clock clock;

    public OidcAuthenticatorTokenHandlerImpl(ConnectedSystemExternalSystemService connectedSystemExternalSystemService) {
        this.connectedSystemExternalSystemService = connectedSystemExternalSystemService;
        this.clock = Clock.systemUTC();
    }

    @Override
    public void persistTokens(String authMethodPersistenceUniqueKey, AppianUserDetails userDetails) throws ObjectNotFoundException {
        OidcAppianLoginContext loginContext = (OidcAppianLoginContext) userDetails.getAppianLoginContext();
        String username = userDetails.getUsername();
        String accessToken = loginContext.getAccessToken();
        String refreshToken = loginContext.getRefreshToken();
        // This is the number of seconds from now to expiry. For example, an expiry five minutes
        // away gives 300. An expiry already passed gives a negative number, which is stored as is.
        long expiresInSeconds = Duration.between(clock.instant(), loginContext.getAccessTokenExpiresAt()).get(ChronoUnit.SECONDS);
        // A missing refresh token is only logged; the access token is still stored and the refresh
        // value is passed on exactly as received.
        if (StringUtils.isEmpty(refreshToken)) {
            LOG.debug("Did not receive refresh token for OIDC HTTP Connected Systems for user {}", username);
        }
        // The lifetime is sent as a decimal string rather than a number.
        connectedSystemExternalSystemService.persistToken(authMethodPersistenceUniqueKey, accessToken, String.valueOf(expiresInSeconds), refreshToken);
        if (StringUtils.isEmpty(refreshToken)) {
            LOG.debug(
                "Persisted access token for OIDC HTTP CS of user {} login for OIDC provider: {}",
                username,
                loginContext.getFriendlyName());
        } else {
            LOG.debug(
                "Persisted access & refresh tokens for OIDC HTTP CS of user {} login for OIDC provider: {}",
                username,
                loginContext.getFriendlyName());
        }
    }

    @VisibleForTesting
    public void setClock(Clock clock) {
        this.clock = clock;
    }
}
