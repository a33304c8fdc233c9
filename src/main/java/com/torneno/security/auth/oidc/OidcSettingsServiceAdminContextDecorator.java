/*
 * Read-only wrapper around another OidcSettingsService. Each read is routed through
 * SpringSecurityContextHelper.runAsUserIfNoContextSet with the username "Administrator" and
 * returns the wrapped service's result. Every write method (create, update, updateAll, deleteAll)
 * throws UnsupportedOperationException, so settings cannot be changed through this object.
 */
package com.torneno.security.auth.oidc;

import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettings;
import com.torneno.security.auth.oidc.persistence.model.OidcUpdateResults;
import com.torneno.security.auth.oidc.persistence.service.OidcSettingsService;

import java.util.List;
import java.util.Optional;

public class OidcSettingsServiceAdminContextDecorator implements OidcSettingsService {

    private final OidcSettingsService oidcSettingsService;

    public OidcSettingsServiceAdminContextDecorator(OidcSettingsService oidcSettingsService) {
        this.oidcSettingsService = oidcSettingsService;
    }

    /**
     * Unsupported here; writes have to go through the wrapped service directly.
     */
    public Long create(OidcSettings oidcSettings) {
        throw new UnsupportedOperationException();
    }

    public void update(OidcSettings oidcSettings) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<OidcSettings> getAllOidcSettings() {
        // The method reference defers the call, so the wrapped lookup runs inside the context that
        // the helper sets up rather than before it.
        return SpringSecurityContextHelper.runAsUserIfNoContextSet(
                "Administrator",
                oidcSettingsService::getAllOidcSettings
        );
    }

    @Override
    public Optional<OidcSettings> getOidcSettingsByFriendlyName(String friendlyName) {
        // The lambda captures friendlyName so the delegate call happens inside the helper, not
        // when the argument list is evaluated.
        return SpringSecurityContextHelper.runAsUserIfNoContextSet(
                "Administrator",
                () -> oidcSettingsService.getOidcSettingsByFriendlyName(friendlyName)
        );
    }

    @Override
    public Optional<Long> getOidcSettingsLastUpdatedByFriendlyName(String friendlyName) {
        return SpringSecurityContextHelper.runAsUserIfNoContextSet(
                "Administrator",
                () -> oidcSettingsService.getOidcSettingsLastUpdatedByFriendlyName(friendlyName)
        );
    }

    /**
     * Unsupported, like the other writes; the adapters passed in are ignored.
     */
    public OidcUpdateResults updateAll(List<OidcSettings> oidcSettings,
                                       UniquenessValidatorAdapter uniquenessValidatorAdapter,
                                       SignInPageUpdateAdapter signInPageUpdateAdapter) {
        throw new UnsupportedOperationException();
    }

    public void deleteAll() {
        throw new UnsupportedOperationException();
    }

}
