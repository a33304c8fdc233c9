/*
 * Stores OIDC provider settings through OidcSettingsCfgDao and writes before/after audit records
 * when the audit feature toggle is on. Writers cast incoming OidcSettings to OidcSettingsCfg, so
 * callers must pass that implementation. The single-item update copies the stored row before
 * overwriting it, so the audit record can compare old and new values. updateAll replaces the whole
 * provider set. It validates first, then deletes rows missing from the input and creates or
 * updates every input item. It then asks the sign-in page adapter to clean up, and logs the
 * collected audit entries last.
 */
package com.torneno.security.auth.oidc.persistence.service;

import com.torneno.features.FeatureToggleClient;
import com.torneno.security.audit.AuditInfo;
import com.torneno.security.auth.oidc.SignInPageUpdateAdapter;
import com.torneno.security.auth.oidc.UniquenessValidatorAdapter;
import com.torneno.security.auth.oidc.logger.SSOAdminConsoleAuditLogger;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettings;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettingsCfg;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettingsCfgBuilder;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettingsCfgDao;
import com.torneno.security.auth.oidc.persistence.model.OidcUpdateResults;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

/**
 * The suppression covers the raw ArrayList built in getOidcSettings, which turns a
 * List<OidcSettingsCfg> into a List<OidcSettings>.
 */
@SuppressWarnings("unchecked")
public class OidcSettingsServiceImpl implements OidcSettingsService {
    private final OidcSettingsCfgDao oidcSettingsCfgDao;

    private final SSOAdminConsoleAuditLogger ssoAuditLogger;

    private final FeatureToggleClient featureToggleClient;

    public OidcSettingsServiceImpl(
        OidcSettingsCfgDao oidcSettingsCfgDao,
        SSOAdminConsoleAuditLogger ssoAuditLogger,
        FeatureToggleClient featureToggleClient
    ) {
        this.oidcSettingsCfgDao = oidcSettingsCfgDao;
        this.ssoAuditLogger = ssoAuditLogger;
        this.featureToggleClient = featureToggleClient;
    }

    /**
     * The audit record is written before the insert, with null as the old value because nothing
     * existed before.
     */
    @Override
    @Transactional
    public Long create(OidcSettings oidcSettings) {
        if (featureToggleClient.isFeatureEnabled("ae.iam.oidc-audit-enabled")) {
            ssoAuditLogger.logAnnotatedObject("conf.oidc", null, oidcSettings);
        }
        return oidcSettingsCfgDao.create((OidcSettingsCfg) oidcSettings);
    }

    /**
     * If no row has this id, the old value stays null and the audit record shows a creation.
     */
    @Override
    @Transactional
    public void update(OidcSettings oidcSettings) {
        OidcSettingsCfg oldOidcSettingsCfg = oidcSettingsCfgDao.get(oidcSettings.getId());
        if (oldOidcSettingsCfg != null) {
            // A builder copy is taken before the DAO update, so the audit record keeps the
            // pre-update values even if the object returned by get is affected by the write.
            oldOidcSettingsCfg = OidcSettingsCfgBuilder.from(oldOidcSettingsCfg).build();
        }
        oidcSettingsCfgDao.update((OidcSettingsCfg) oidcSettings);
        if (featureToggleClient.isFeatureEnabled("ae.iam.oidc-audit-enabled")) {
            ssoAuditLogger.logAnnotatedObject("conf.oidc", oldOidcSettingsCfg, (OidcSettingsCfg) oidcSettings);
        }
    }

    @Override
    @Transactional
    public List<OidcSettings> getAllOidcSettings() {
        // The comparator sorts stably, so settings with equal priority keep the order the DAO
        // returned them in; for example, priorities 2, 1, 1 come back as 1, 1, 2.
        return getOidcSettings(getOidcSettingsCfgDao()::getAll).stream()
                                                               // Sort objects based on their priority in ascending order,
                                                               // where lower numbers have higher priority
                                                               .sorted(Comparator.comparingInt(OidcSettings::getPriority))
                                                               .collect(Collectors.toList());
    }

    @Override
    @Transactional
    public Optional<OidcSettings> getOidcSettingsByFriendlyName(final String friendlyName) {
        // Optional.of(get()) converts Optional<OidcSettingsCfg> to Optional<OidcSettings>, which
        // Optional does not do implicitly.
        final Optional<OidcSettingsCfg> oidcSettingsCfgOpt = oidcSettingsCfgDao.getOidcSettingsByFriendlyName(friendlyName);
        if (oidcSettingsCfgOpt.isPresent()) {
            return Optional.of(oidcSettingsCfgOpt.get());
        }
        return Optional.empty();
    }

    // Returns the last update time of the settings in epoch milliseconds, if known.
    @Override
    @Transactional
    public Optional<Long> getOidcSettingsLastUpdatedByFriendlyName(final String friendlyName) {
        // An empty result is returned when the row, its audit info, or its update timestamp is
        // missing, so callers cannot tell these three cases apart.
        final Optional<OidcSettingsCfg> oidcSettingsCfgOpt = oidcSettingsCfgDao.getOidcSettingsByFriendlyName(friendlyName);
        if (!oidcSettingsCfgOpt.isPresent()) {
            return Optional.empty();
        }
        final AuditInfo auditInfo = oidcSettingsCfgOpt.get().getAuditInfo();
        if (auditInfo == null) {
            return Optional.empty();
        }
        final Timestamp lastUpdatedTs = auditInfo.getUpdatedTs();
        if (lastUpdatedTs == null) {
            return Optional.empty();
        }
        return Optional.of(lastUpdatedTs.toInstant().toEpochMilli());
    }

    private OidcSettingsCfgDao getOidcSettingsCfgDao() {
        return oidcSettingsCfgDao;
    }

    /**
     * The list is copied into a new mutable ArrayList, so callers can sort or change it without
     * touching the list the DAO returned.
     */
    private static List<OidcSettings> getOidcSettings(Supplier<List<OidcSettingsCfg>> getOidcSettings) {
        return new ArrayList(getOidcSettings.get());
    }

    /**
     * Unlike create and update, this removal writes no audit record.
     */
    @Override
    @Transactional
    public void deleteAll() {
        oidcSettingsCfgDao.deleteAll();
    }

    @Override
    @Transactional
    public OidcUpdateResults updateAll(
        List<OidcSettings> oidcSettingsList,
        UniquenessValidatorAdapter uniquenessValidatorAdapter,
        SignInPageUpdateAdapter signInPageUpdateAdapter) {
        // Validation runs before any write, so if the validator throws, no row is deleted or
        // changed.
        uniquenessValidatorAdapter.validate(oidcSettingsList);
        // Audit entries are collected even when the audit toggle is off, but they are only written
        // out after every database change and the sign-in page cleanup have run.
        List<OidcSettingsAuditLogEntry> auditLogEntries = new ArrayList<>();
        performDatabaseUpdates(oidcSettingsList, auditLogEntries);
        boolean hasSignInPageChanged = signInPageUpdateAdapter.cleanUp();
        if (featureToggleClient.isFeatureEnabled("ae.iam.oidc-audit-enabled")) {
            log(auditLogEntries);
        }
        return new OidcUpdateResults(hasSignInPageChanged);
    }

    // Delete providers if not in input list
    // Create/update every provider in input list
    // Add audit log entries for before/after provider changes
    private void performDatabaseUpdates(
        List<OidcSettings> oidcSettingsList,
        List<OidcSettingsAuditLogEntry> auditLogEntries) {
        // Each stored row is copied first, so the old values referenced in the audit entries are
        // not changed by the createOrUpdate calls that follow.
        List<OidcSettingsCfg> existingOidcSettingsList = oidcSettingsCfgDao.getAll().stream()
                                                                           .map(oidcSettingsCfg -> oidcSettingsCfg.copy())
                                                                           .toList();
        Map<Long, OidcSettings> existingOidcSettingsMap = existingOidcSettingsList.stream()
                                                                                  .collect(Collectors.toMap(OidcSettings::getId, s -> s));
        // Settings without an id are new providers: they are left out of this map, so they never
        // keep an existing row from being deleted, and createOrUpdate inserts them later.
        // Collectors.toMap throws on duplicate ids, which happens before any delete.
        Map<Long, OidcSettings> inputOidcSettingsMap = oidcSettingsList.stream()
                                                                       .filter(s -> s.getId() != null)
                                                                       .collect(Collectors.toMap(OidcSettings::getId, s -> s));

        // For example, with stored ids {1,2,3} and input ids {1,3,null}, id 2 is deleted, ids 1
        // and 3 are updated, and the id-less entry is created.
        List<OidcSettingsCfg> toBeDeletedList = new ArrayList<>();
        for (OidcSettingsCfg existingSetting : existingOidcSettingsList) {
            if (!inputOidcSettingsMap.containsKey(existingSetting.getId())) {
                toBeDeletedList.add(existingSetting);
            }
        }
        for (OidcSettings setting : toBeDeletedList) {
            oidcSettingsCfgDao.delete(setting.getId());
            // A deletion is recorded with the removed setting as the old value and null as the new
            // value.
            auditLogEntries.add(new OidcSettingsAuditLogEntry(setting, null));
        }
        // Every input setting gets an audit entry, even if unchanged; for new settings the map
        // lookup yields null as the old value.
        for (OidcSettings setting : oidcSettingsList) {
            oidcSettingsCfgDao.createOrUpdate((OidcSettingsCfg) setting);
            auditLogEntries.add(new OidcSettingsAuditLogEntry(existingOidcSettingsMap.get(setting.getId()), setting));
        }
    }

    private void log(List<OidcSettingsAuditLogEntry> auditLogEntries) {
        auditLogEntries.forEach(auditLogEntry -> ssoAuditLogger.logAnnotatedObject(
            "conf.oidc", auditLogEntry.oldSetting, auditLogEntry.newSetting));
    }

    /**
     * This record pairs the before and after state of one provider; either side is null for a
     * creation or a deletion.
     */
    private record OidcSettingsAuditLogEntry(OidcSettings oldSetting, OidcSettings newSetting) {}
}
