/*
 * Reads and rewrites the shared SAML configuration so that OIDC can be set as, detected as, or
 * removed as the default sign-in IdP and as a self-selection page link. Most methods read or write
 * SamlConfiguration directly, so a change made by one call is seen by the next. The feature toggle
 * only changes how isOidcDefaultSignInIdp decides. The default IdP entity id also holds OIDC
 * friendly names: setOidcAsDefaultSignInIdp stores one there, and
 * checkAndRemoveOidcFromSelfSelectionLinks can promote the last surviving link's entity id into
 * it.
 */
package com.torneno.security.auth;

import com.torneno.features.FeatureToggleClient;
import com.torneno.security.auth.oidc.persistence.service.OidcSettingsService;
import com.torneno.security.auth.saml.selfselection.SelfSelectionPageLink;
import com.torneno.suite.cfg.AdminSecurityConfiguration;
import com.torneno.suite.cfg.SamlConfiguration;
import com.google.common.base.Strings;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class OidcSSOsManagerImpl implements OidcSSOsManager {

    private static final Logger LOG = LoggerFactory.getLogger(OidcSSOsManagerImpl.class);

    private final SamlConfiguration samlConfiguration;
    private final FeatureToggleClient featureToggleClient;
    private final OidcSettingsService oidcSettingsService;
    private final AdminSecurityConfiguration adminSecurityConfiguration;

    public OidcSSOsManagerImpl(
            SamlConfiguration samlConfiguration,
            FeatureToggleClient featureToggleClient,
            OidcSettingsService oidcSettingsService,
            AdminSecurityConfiguration adminSecurityConfiguration) {
        this.samlConfiguration = samlConfiguration;
        this.featureToggleClient = featureToggleClient;
        this.oidcSettingsService = oidcSettingsService;
        this.adminSecurityConfiguration = adminSecurityConfiguration;
    }

    @Override
    public boolean removeOidcAsDefaultSignInIdp() {
        String currentDefaultIdp = getDefaultSignInIdp();

        // The match is case-insensitive and null-safe, so "OIDC" or "Oidc" is cleared too. A
        // friendly name stored by setOidcAsDefaultSignInIdp that isn't the literal "oidc" is left
        // in place, and false is returned.
        if ("oidc".equalsIgnoreCase(currentDefaultIdp)) {
            // Clears the default to an empty string, which isDefaultSignInIdpNotSet treats the
            // same as null through Strings.isNullOrEmpty.
            samlConfiguration.setDefaultIdpEntityId("");
            LOG.info("Removed OIDC as default sign-in IdP. Default sign-in IdP is now empty");
            return true;
        }

        LOG.info("Current default sign-in IdP is not OIDC. Will not attempt to remove default sign-in IdP value");
        return false;
    }

    @Override
    public boolean isOidcDefaultSignInIdp() {
        // With the toggle on, the default counts as OIDC when it names any stored OIDC settings by
        // friendly name and the self-selection page is off; SAML's enabled flag isn't checked on
        // this path.
        if(featureToggleClient.isFeatureEnabled("ae.iam.unified-sso-admin-console")) {
            return !samlConfiguration.isUseSelfSelectionPage() &&
                    oidcSettingsService.getOidcSettingsByFriendlyName(getDefaultSignInIdp()).isPresent();
        }

        // Without the toggle, only the exact lowercase "oidc" counts, and SAML must be enabled.
        return samlConfiguration.isEnabled()
                && !samlConfiguration.isUseSelfSelectionPage()
                && "oidc".equals(getDefaultSignInIdp());
    }

    /**
     * True only when SAML is on, the page is off and the default IdP is null or empty, as after
     * removeOidcAsDefaultSignInIdp clears it.
     */
    public boolean isDefaultSignInIdpNotSet() {
        return samlConfiguration.isEnabled()
                && !samlConfiguration.isUseSelfSelectionPage()
                && Strings.isNullOrEmpty(getDefaultSignInIdp());
    }

    @Override
    public boolean shouldUseSelfSelectionPage() {
        return samlConfiguration.isUseSelfSelectionPage();
    }

    @Override
    public void removeOidcAsSelfSelectionLink() {
        List<SelfSelectionPageLink> selfSelectionPageLinkList = samlConfiguration.getSelfSelectionPageLinks();

        if (selfSelectionPageLinkList == null) {
            LOG.debug("Will not attempt to remove OIDC self selection page link since SAML Self Selection Links list was null.");
            return;
        }

        // Keeps each link whose entity id isn't "oidc" in any case; the size comparison below then
        // shows whether anything was dropped, so the configuration is written only when it
        // changed.
        List<SelfSelectionPageLink> modifiedSelfSelectionPageLinkList = selfSelectionPageLinkList.stream()
                .filter(pageLink -> !"oidc".equalsIgnoreCase(pageLink.getIdpEntityId()))
                .collect(Collectors.toList());

        if (modifiedSelfSelectionPageLinkList.size() != selfSelectionPageLinkList.size()) {
            samlConfiguration.setSelfSelectionPageLinks(modifiedSelfSelectionPageLinkList);
            LOG.info("Removed OIDC from SAML Self Selection Link Page.");
        } else {
            LOG.info("OIDC is not in Self Selection links. Will not attempt to remove OIDC from Self Selection links");
        }
    }

    @Override
    public boolean checkAndRemoveOidcFromSelfSelectionLinks(boolean oidcEnabled, Set<String> removedOidcIdps) {
        List<SelfSelectionPageLink> existingSelfSelectionLinks = samlConfiguration.getSelfSelectionPageLinks();

        // if OIDC is enabled or self-selection links doesn't exist, don't need to do anything
        if (oidcEnabled || CollectionUtils.isEmpty(existingSelfSelectionLinks)) {
            return false;
        }

        // if OIDC is not enabled but still exists in self-selection links, we remove it
        Set<String> oidcIdpsInDb = new HashSet<>(List.of("oidc"));
        if (removedOidcIdps != null) {
            oidcIdpsInDb.addAll(removedOidcIdps);
        }

        // Unlike removeOidcAsSelfSelectionLink, this match is case-sensitive, so only an entity id
        // of exactly "oidc" or exactly a removed IdP's friendly name is dropped.
        List<SelfSelectionPageLink> newSelfSelectionLinks = existingSelfSelectionLinks.stream().filter(link -> {
            if (oidcIdpsInDb.contains(link.getIdpEntityId())) {
                LOG.info("Removing the following from self-selection links: {}", link.getIdpEntityId());
                return false;
            }
            return true;
        }).collect(Collectors.toList());

        // if didn't remove any links, return false
        if (newSelfSelectionLinks.size() == existingSelfSelectionLinks.size()) {
            return false;
        }

        // Example: links [oidc, native, idpA] leave two after filtering, so the list is saved and
        // the page stays on; links [oidc, idpA] leave one, so idpA becomes the default and the
        // page is turned off; [oidc] alone leaves none, so the default is cleared.
        switch(newSelfSelectionLinks.size()){
            case 0:
                setDefaultSignInOption("");
                break;
            case 1:
                setDefaultSignInOption(newSelfSelectionLinks.get(0).getIdpEntityId());
                break;
            default:
                samlConfiguration.setSelfSelectionPageLinks(newSelfSelectionLinks);
        }
        return true;
    }

    @Override
    public void setOidcAsDefaultSignInIdp(String friendlyName) {
        // Turning the self-selection page off is what lets isOidcDefaultSignInIdp report true for
        // this friendly name.
        samlConfiguration.setDefaultIdpEntityId(friendlyName);
        samlConfiguration.setUseSelfSelectionPage(false);
    }

    @Override
    public void disableSaml() {
        samlConfiguration.setIsEnabled(false);
    }

    @Override
    public String getDefaultSignInIdp() {
        return samlConfiguration.getDefaultIdpEntityId();
    }

    @Override
    public List<String> getSamlSettingsGroupUuids() {
        return samlConfiguration.getAllGroupUuids();
    }

    @Override
    public String getMfaGroupUuid() {
        return adminSecurityConfiguration.getMfaGroupSelection();
    }

    /**
     * Collapses sign-in to a single option: "native" in any case is stored as an empty default,
     * and the links are nulled and the page disabled so that only the default IdP is left.
     */
    private void setDefaultSignInOption(String id) {
        samlConfiguration.setDefaultIdpEntityId("native".equalsIgnoreCase(id) ? "" : id);
        samlConfiguration.setSelfSelectionPageLinks(null);
        samlConfiguration.setUseSelfSelectionPage(false);
    }
}
