/*
 * Holds the tokens and provider details of a user who signed in through OIDC, created once through
 * the nested builder. The constructor copies every field from the builder. Afterwards only
 * clearAccessAndRefreshTokens changes them, and it leaves the id token, client id, friendly name
 * and end-session endpoint as they were.
 */
package com.torneno.security.auth.oidc;

import com.torneno.security.auth.AppianLoginContext;

import java.time.Instant;

public final class OidcAppianLoginContext implements AppianLoginContext {

    /**
     * The fields aren't final because clearAccessAndRefreshTokens must null three of them after
     * construction.
     */
    private String idToken;
    private String clientId;
    private String accessToken;
    private String refreshToken;
    private Instant accessTokenExpiresAt;
    private String friendlyName;
    private String endSessionEndpoint;

    /**
     * Private, so builder().build() is the only way to get an instance; a field whose with-method
     * was never called stays null.
     */
    private OidcAppianLoginContext(OidcAppianLoginContextBuilder oidcAppianLoginContextBuilder) {
        this.idToken = oidcAppianLoginContextBuilder.idToken;
        this.clientId = oidcAppianLoginContextBuilder.clientId;
        this.accessToken = oidcAppianLoginContextBuilder.accessToken;
        this.refreshToken = oidcAppianLoginContextBuilder.refreshToken;
        this.accessTokenExpiresAt = oidcAppianLoginContextBuilder.accessTokenExpiresAt;
        this.friendlyName = oidcAppianLoginContextBuilder.friendlyName;
        this.endSessionEndpoint = oidcAppianLoginContextBuilder.endSessionEndPoint;
    }

    @Override
    public boolean isUserLoggedInThroughSSO() {
        // Always true for this type, whatever tokens it holds, even after they are cleared.
        return true;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getClientId() {
        return clientId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Instant getAccessTokenExpiresAt() {
        return accessTokenExpiresAt;
    }

    /**
     * Nulls the access token, its expiry and the refresh token together, so an expiry is never
     * left behind without its token; the id token and end-session endpoint remain set.
     */
    public void clearAccessAndRefreshTokens() {
        this.accessToken = null;
        this.accessTokenExpiresAt = null;
        this.refreshToken = null;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getEndSessionEndpoint() {
        return endSessionEndpoint;
    }

    public static OidcAppianLoginContextBuilder builder() {
        return new OidcAppianLoginContextBuilder();
    }

    /**
     * Each with-method overwrites its field and returns the same builder for chaining. Calling one
     * twice keeps the last value, and each build call creates a new context from the builder's
     * current values.
     */
    public static class OidcAppianLoginContextBuilder {
        private String idToken;
        private String clientId;
        private String accessToken;
        private String refreshToken;
        private Instant accessTokenExpiresAt;
        private String friendlyName;
        private String endSessionEndPoint;

        public OidcAppianLoginContextBuilder withIdToken(String idToken) {
            this.idToken = idToken;
            return this;
        }

        public OidcAppianLoginContextBuilder withClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public OidcAppianLoginContextBuilder withAccessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public OidcAppianLoginContextBuilder withRefreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
            return this;
        }

        public OidcAppianLoginContextBuilder withAccessTokenExpiresAt(Instant accessTokenExpiresAt) {
            this.accessTokenExpiresAt = accessTokenExpiresAt;
            return this;
        }

        public OidcAppianLoginContextBuilder withFriendlyName(String friendlyName) {
            this.friendlyName = friendlyName;
            return this;
        }

        public OidcAppianLoginContextBuilder withEndSessionEndpoint(String endSessionEndpoint) {
            this.endSessionEndPoint = endSessionEndpoint;
            return this;
        }

        public OidcAppianLoginContext build() {
            return new OidcAppianLoginContext(this);
        }
    }

}
