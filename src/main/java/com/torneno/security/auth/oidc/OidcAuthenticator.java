/*
 * Turns a verified OIDC login into a local user profile. authenticateUser looks up the provider
 * settings by friendly name and parses the OidcUser into AutoSyncUserData with OidcUserDataParser.
 * It then asks the user profile service whether that username exists. A missing user is created
 * only when the parsed data allows creation, and an existing user is returned untouched unless
 * attribute or group sync is on. createOrUpdateUser fills in defaults for the group settings and
 * passes the actual create or update to UserSyncer.
 */
package com.torneno.security.auth.oidc;

import com.torneno.security.auth.AutoSyncUserData;
import com.torneno.security.auth.UserSyncer;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettings;
import com.torneno.security.auth.oidc.persistence.service.OidcSettingsService;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.personalization.UserProfile;
import com.torneno.suiteapi.personalization.UserProfileService;
import com.google.common.base.Strings;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;

public class OidcAuthenticator {
    private static final Logger LOG = LoggerFactory.getLogger(OidcAuthenticator.class);

    private final UserProfileService adminUserProfileService;
    private final UserSyncer userSyncer;
    private final OidcSettingsService oidcSettingsService;

    public OidcAuthenticator(
            UserProfileService adminUserProfileService,
            UserSyncer userSyncer,
            OidcSettingsService oidcSettingsService) {
        this.adminUserProfileService = adminUserProfileService;
        this.userSyncer = userSyncer;
        this.oidcSettingsService = oidcSettingsService;
    }

    public UserProfile authenticateUser(OidcUser oidcUser, String friendlyName) throws InvalidUserException, OidcUserDataMissingException {
        // The friendly name selects which provider's settings apply; an empty result stops the
        // login before any user lookup happens.
        Optional<OidcSettings> oidcSettingsOpt = oidcSettingsService.getOidcSettingsByFriendlyName(friendlyName);
        if (!oidcSettingsOpt.isPresent()) {
            LOG.error("Unable to find OIDC settings.");
            throw new OidcAuthenticationException("Unable to find OIDC settings.");
        }
        OidcSettings oidcSettings = oidcSettingsOpt.get();
        AutoSyncUserData autoSyncUserData = OidcUserDataParser.parse(oidcUser, oidcSettings);
        // Check to see if the user exists already
        Optional<UserProfile> appianUserProfile = Optional.empty();
        try {
            // ofNullable turns a null return from getUser into an empty Optional, so that case is
            // handled by the check below rather than here.
            appianUserProfile = Optional.ofNullable(adminUserProfileService.getUser(autoSyncUserData.getUsername()));
        } catch (InvalidUserException exception) {
            // A failed lookup is swallowed only when the parsed data allows creation; otherwise
            // the original exception is rethrown so the caller sees its cause.
            if (!autoSyncUserData.createUser()) {
                LOG.error("OIDC authentication failed due to invalid username '{}'",
                        autoSyncUserData.getUsername(), exception);
                throw exception;
            }
            LOG.debug("Creating '{}' user since they didn't exist and create user was enabled.",
                    autoSyncUserData.getUsername());
        }
        // This covers the null-return case, which the catch above never sees. For example, getUser
        // returning null with createUser false fails here.
        if (!appianUserProfile.isPresent() && !autoSyncUserData.createUser()) {
            LOG.error("OIDC authentication failed due to invalid username '{}'",
                    autoSyncUserData.getUsername());
            throw new InvalidUserException("OIDC authentication failed due to invalid username");
        }

        // If the user already exists and we are not syncing user attributes/groups
        // skip updating them.
        if (appianUserProfile.isPresent() && !autoSyncUserData.syncUserAttributes() && !autoSyncUserData.syncUserGroups()) {
            return appianUserProfile.get();
        }
        // The create flag comes from the lookup, so a missing profile always takes the create
        // branch and a present one the update branch.
        return createOrUpdateUser(oidcSettings, autoSyncUserData, appianUserProfile, !appianUserProfile.isPresent());
    }

    private UserProfile createOrUpdateUser(
            OidcSettings oidcSettings,
            AutoSyncUserData autoSyncUserData,
            Optional<UserProfile> appianUserProfile,
            boolean create) {
        String groupTypeUuid = oidcSettings.getGroupTypeUuid();
        // A null group type or attribute name is passed on as an empty string, so UserSyncer never
        // receives null for either.
        if (groupTypeUuid == null) {
            groupTypeUuid = "";
        }

        String groupAttributeName = oidcSettings.getAppianGroupAttributeName();
        if (groupAttributeName == null) {
            groupAttributeName = "";
        }

        Optional<String> authGroupUuid = Optional.empty();
        // A null or empty authentication group UUID becomes an empty Optional for the create call.
        if (!Strings.isNullOrEmpty(oidcSettings.getAuthenticationGroupUuid())) {
            authGroupUuid = Optional.of(oidcSettings.getAuthenticationGroupUuid());
        }

        if (create) {
            LOG.debug("Creating user '{}' in group '{}'.", autoSyncUserData.getUsername(), authGroupUuid.orElse("(empty)"));
            return userSyncer.createAppianUser(autoSyncUserData, authGroupUuid, groupTypeUuid, groupAttributeName);
        } else {
            try {
                LOG.debug("Syncing user '{}'.", autoSyncUserData.getUsername());
                // get() is safe here because the caller passes create false only when the profile
                // is present.
                return userSyncer.updateAppianUser(autoSyncUserData, appianUserProfile.get(), groupTypeUuid, groupAttributeName);
            } catch (Exception e) {
                LOG.error("Error updating Appian user '{}'", autoSyncUserData.getUsername(), e);
                throw new OidcAuthenticationException("Error updating Appian user", e);
            }
        }
    }
}
