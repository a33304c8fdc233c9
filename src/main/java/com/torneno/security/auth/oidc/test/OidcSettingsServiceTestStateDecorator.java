/*
 * Wraps another OIDC settings service so that, while a test is running, lookups by friendly name
 * return the settings under test instead of the stored ones. The switch is the state manager's
 * shouldUseTestData check. Every other method forwards unchanged to the wrapped service. As a
 * result, creates, updates, bulk updates, deletes, listings and the last-updated lookup all go to
 * the wrapped service whether or not a test is active.
 */
package com.torneno.security.auth.oidc.test;

import com.torneno.security.auth.oidc.SignInPageUpdateAdapter;
import com.torneno.security.auth.oidc.UniquenessValidatorAdapter;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettings;
import com.torneno.security.auth.oidc.persistence.model.OidcUpdateResults;
import com.torneno.security.auth.oidc.persistence.service.OidcSettingsService;

import java.util.List;
import java.util.Optional;

public class OidcSettingsServiceTestStateDecorator implements OidcSettingsService {
    private final OidcSettingsService base;
    private final OidcTestStateManager oidcTestStateManager;

    public OidcSettingsServiceTestStateDecorator(OidcSettingsService base, OidcTestStateManager oidcTestStateManager) {
        this.base = base;
        this.oidcTestStateManager = oidcTestStateManager;
    }

    @Override
    public Long create(OidcSettings oidcSettings) {
        return base.create(oidcSettings);
    }

    @Override
    public void update(OidcSettings oidcSettings) {
        base.update(oidcSettings);
    }

    @Override
    public List<OidcSettings> getAllOidcSettings() {
        return base.getAllOidcSettings();
    }

    @Override
    public Optional<OidcSettings> getOidcSettingsByFriendlyName(String friendlyName) {
        // In test mode the friendly name is ignored, so any name yields the test settings. Because
        // Optional.of throws NullPointerException on null, the manager must hold settings whenever
        // this check is true.
        if (oidcTestStateManager.shouldUseTestData()) {
            return Optional.of(oidcTestStateManager.getOidcSettings());
        }
        return base.getOidcSettingsByFriendlyName(friendlyName);
    }

    @Override
    public Optional<Long> getOidcSettingsLastUpdatedByFriendlyName(String friendlyName) {
        // The last-updated lookup is not redirected, so in test mode it still comes from the
        // wrapped service and may describe a different record than the one returned by name above.
        return base.getOidcSettingsLastUpdatedByFriendlyName(friendlyName);
    }

    @Override
    public OidcUpdateResults updateAll(List<OidcSettings> oidcSettings, UniquenessValidatorAdapter uniquenessValidatorAdapter, SignInPageUpdateAdapter signInPageUpdateAdapter) {
        return base.updateAll(oidcSettings, uniquenessValidatorAdapter, signInPageUpdateAdapter);
    }

    @Override
    public void deleteAll() {
        base.deleteAll();
    }
}
