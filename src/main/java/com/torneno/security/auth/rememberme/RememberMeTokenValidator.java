/*
 * Decides whether a stored remember-me token may log a request in, and throws
 * RememberMeAuthenticationException at the first check that fails. validate checks in order: a
 * token exists for the series, the presented value matches the stored one, the user is not a SAML
 * user, and the token has not outlived its validity. On a value mismatch it sets the request
 * attribute "cookieTheftAttribute" before throwing, which separates a recent rotation from a stale
 * reuse.
 */
package com.torneno.security.auth.rememberme;

import com.torneno.security.auth.GroupServiceHelper;
import com.torneno.suite.cfg.SamlConfiguration;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.google.common.annotations.VisibleForTesting;

import java.sql.Timestamp;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.security.web.authentication.rememberme.RememberMeAuthenticationException;

public class RememberMeTokenValidator {
    private GroupServiceHelper groupServiceHelper;
    private SamlConfiguration samlConfig;

    public RememberMeTokenValidator(GroupServiceHelper groupServiceHelper, SamlConfiguration samlConfig) {
        this.groupServiceHelper = groupServiceHelper;
        this.samlConfig = samlConfig;
    }

    public void validate(HttpServletRequest request, String presentedSeries, String presentedToken, AppianPersistentRememberMeToken token,
                         int tokenValiditySeconds, MessageSourceAccessor messages) {
        if (token == null) {
            // No series match, so we can't authenticate using this cookie
            throw new RememberMeAuthenticationException("No persistent token found for series id: " + presentedSeries);
        }

        // We have a match for this user/series combination
        if (!presentedToken.equals(token.getTokenValue())) {
            // processCookieTheft always throws, so a mismatch never reaches the later checks.
            processCookieTheft(request, token.getUpdated().getTime(), messages);
        }

        if (isTokenForUserInSamlGroup(token.getUsername())) {
            throw new RememberMeAuthenticationException("Remember Me is not valid for users who authenticate through SAML");
        }

        // Expiry counts from the token's date, not from its last update. Multiplying by 1000L
        // keeps the product in long: 30 days is 2,592,000 seconds, and 2,592,000,000 ms would
        // overflow int.
        if (token.getDate().getTime() + (tokenValiditySeconds * 1000L) < System.currentTimeMillis()) {
            throw new RememberMeAuthenticationException("Remember-me login has expired");
        }
    }

    private void processCookieTheft(HttpServletRequest request, long updatedTs, MessageSourceAccessor messages) {
        // Example: with a window of W ms after an update at time T, a mismatch strictly before T+W
        // is tagged "retry", and one at or after T+W is tagged "cookieTheft".
        Timestamp endOfWindow = new Timestamp(AppianPersistentTokenBasedRememberMeServices.REDIRECT_WINDOW_IN_MILLIS + updatedTs);
        Timestamp currentTime = new Timestamp(System.currentTimeMillis());

        if (currentTime.before(endOfWindow)) {
            request.setAttribute("cookieTheftAttribute", "retry"); // since we are within a time window of previous token
        } else { // cookie theft occured
            request.setAttribute("cookieTheftAttribute", "cookieTheft");
        }
        throw new RememberMeAuthenticationException("Cookie Theft Exception: "
                + messages.getMessage("PersistentTokenBasedRememberMeServices.cookieStolen",
                "Invalid remember-me token (Series/token) mismatch. Implies previous cookie theft attack."));
    }

    @VisibleForTesting
    public boolean isTokenForUserInSamlGroup(String username) {
        // SAML off means no user is blocked; SAML on with no group configured treats every user as
        // a SAML user; otherwise group membership decides, and an InvalidGroupException counts as
        // not a member.
        if (!samlConfig.isEnabled()) {
            return false;
        }
        Optional<String> groupUuid = samlConfig.getGroupUuid();
        if (!groupUuid.isPresent()) {
            return true;
        }
        try { // if the group is present, check if this user belongs to it
            return groupServiceHelper.isUserMemberOfAuthGroup(username, groupUuid.get(), samlConfig.alsoAllowLowercaseUsername());
        } catch (InvalidGroupException e) { // not in the group (with an invalid group)
            return false;
        }
    }
}
