package com.torneno.security.auth.rememberme;

import java.util.Date;

import org.springframework.security.web.authentication.rememberme.PersistentRememberMeToken;

/**
 * Persistent "remember me" token that also carries the time it was last updated.
 */
public class AppianPersistentRememberMeToken extends PersistentRememberMeToken {
    /**
     * Assigned only by the constructor, with no setter, so it stays fixed for the token's life. It
     * may be null if the caller passes null.
     */
    private Date updated;

    public AppianPersistentRememberMeToken(String username, String series, String tokenValue, Date lastUsed, Date updated) {
        super(username, series, tokenValue, lastUsed);
        this.updated = updated;
    }

    public Date getUpdated() {
        return updated;
    }
}
