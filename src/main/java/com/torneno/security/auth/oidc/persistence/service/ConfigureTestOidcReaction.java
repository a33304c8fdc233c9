/*
 * Runs as a reaction function under the key that getKey returns. activate checks the caller and
 * the feature switch, reads its one dictionary argument, deletes every stored settings row, and
 * then creates one OidcSettingsCfg per friendly name through the settings service. Only after the
 * rows exist does it enable OIDC, make the first name the default sign-in provider and disable
 * SAML through OidcSSOsManager. The six services passed to the constructor are the only state;
 * each call works on its own local list.
 */
package com.torneno.security.auth.oidc.persistence.service;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.InternalTestingReactionFunction;
import com.torneno.core.util.FluentValueList;
import com.torneno.security.auth.OidcSSOsManager;
import com.torneno.security.auth.oidc.OidcConfiguration;
import com.torneno.security.auth.oidc.OidcEncryptionService;
import com.torneno.security.auth.oidc.OidcFeatureToggleConfiguration;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettingsCfg;
import com.torneno.security.auth.oidc.persistence.entities.OidcUserProfileService;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Internal testing reaction: replaces the stored OIDC settings with one settings row per friendly
 * name, all for the same provider, and makes OIDC the way to sign in (OIDC on, the first name the
 * default identity provider, SAML off). Only for system administrators, with the engineering
 * features switched on.
 *
 * <p>The argument is a dictionary: {@code issuerUri}, {@code clientId}, {@code clientSecret} (in
 * clear, stored encrypted), {@code friendlyNames} (a list), optionally {@code scopes} and the
 * endpoints {@code authorizationEndpoint}, {@code tokenEndpoint}, {@code jwksUri},
 * {@code userInfoEndpoint} and {@code endSessionEndpoint}; without an authorization endpoint the
 * settings discover the provider from its issuer.
 */
public class ConfigureTestOidcReaction extends InternalTestingReactionFunction {
    private static final String REACTION_KEY = "test_autoConfigureMultipleOidcReaction";
    private static final String DEFAULT_SCOPES = "openid profile email";

    /**
     * Marked transient, so these services are left out if the function object is serialized and
     * are null after it is read back; only the constructor sets them.
     */
    private final transient OidcSettingsService oidcSettingsService;
    private final transient OidcConfiguration oidcConfiguration;
    private final transient OidcEncryptionService oidcEncryptionService;
    private final transient OidcUserProfileService oidcUserProfileService;
    private final transient OidcSSOsManager oidcSSOsManager;
    private final transient OidcFeatureToggleConfiguration oidcFeatureToggleConfiguration;

    public ConfigureTestOidcReaction(OidcSettingsService oidcSettingsService, OidcConfiguration oidcConfiguration,
                                     OidcEncryptionService oidcEncryptionService, OidcUserProfileService oidcUserProfileService,
                                     OidcSSOsManager oidcSSOsManager, OidcFeatureToggleConfiguration oidcFeatureToggleConfiguration) {
        this.oidcSettingsService = oidcSettingsService;
        this.oidcConfiguration = oidcConfiguration;
        this.oidcEncryptionService = oidcEncryptionService;
        this.oidcUserProfileService = oidcUserProfileService;
        this.oidcSSOsManager = oidcSSOsManager;
        this.oidcFeatureToggleConfiguration = oidcFeatureToggleConfiguration;
    }

    @Override
    public String getKey() {
        return REACTION_KEY;
    }

    @Override
    public Value activate(Value[] value) {
        // The privilege check runs before the argument checks, so a caller who is not a system
        // administrator gets the privileges error whatever the arguments are.
        if (!oidcUserProfileService.isSystemAdministrator()) {
            throw new AppianRuntimeException(ErrorCode.ADMIN_CONSOLE_INSUFFICIENT_PRIVILEGES_SERVICE);
        }
        if (!oidcFeatureToggleConfiguration.isAppianEngineeringFeatureEnabled()) {
            throw new IllegalStateException(REACTION_KEY + " needs the engineering features switched on");
        }
        ParameterCountException.check(value, 1, 1);
        // A first argument that is not a Dictionary fails here with ClassCastException, before
        // anything is deleted.
        Dictionary provider = (Dictionary) value[0].getValue();
        List<String> friendlyNames = new ArrayList<>();
        // Each list element is turned into text with toString, and all names are read before the
        // delete below.
        for (Value name : FluentValueList.createFromExisting(provider.getValue("friendlyNames"))) {
            friendlyNames.add(name.getValue().toString());
        }

        // Runs before any row is built, so the stored rows are replaced rather than merged by
        // friendly name.
        oidcSettingsService.deleteAll();
        // Priorities follow list order: for friendlyNames [alpha, beta] the rows get 1 and 2, and
        // alpha becomes the default provider below.
        int priority = 1;
        for (String friendlyName : friendlyNames) {
            OidcSettingsCfg settings = new OidcSettingsCfg();
            settings.setFriendlyName(friendlyName);
            settings.setDescription(friendlyName);
            settings.setPriority(priority++);
            settings.setIssuerUri(text(provider, "issuerUri"));
            settings.setClientId(text(provider, "clientId"));
            // Encrypted before it reaches the entity, so the clear secret from the argument is
            // never set on it.
            settings.setClientSecret(oidcEncryptionService.encryptToString(text(provider, "clientSecret")));
            String scopes = text(provider, "scopes");
            // A null scopes value falls back to DEFAULT_SCOPES.
            settings.setScopes(scopes == null ? DEFAULT_SCOPES : scopes);
            // Dynamic is true only when no authorization endpoint is given; the other endpoints
            // are still stored as given, null or not.
            settings.setDynamic(text(provider, "authorizationEndpoint") == null);
            settings.setAuthorizationEndpoint(text(provider, "authorizationEndpoint"));
            settings.setTokenEndpoint(text(provider, "tokenEndpoint"));
            settings.setJwksUri(text(provider, "jwksUri"));
            settings.setUserInfoEndpoint(text(provider, "userInfoEndpoint"));
            settings.setEndSessionEndpoint(text(provider, "endSessionEndpoint"));
            // Every row uses the sub claim as username and turns autoCreateUsers on; the other
            // flags keep their false defaults.
            settings.setUsernameAttribute("sub");
            settings.setAutoCreateUsers(true);
            oidcSettingsService.create(settings);
        }
        // These steps also run for an empty friendlyNames list: OIDC is then enabled and SAML
        // disabled with no settings rows and no default provider set.
        oidcConfiguration.enable(true);
        if (!friendlyNames.isEmpty()) {
            oidcSSOsManager.setOidcAsDefaultSignInIdp(friendlyNames.get(0));
        }
        oidcSSOsManager.disableSaml();
        return Value.TRUE;
    }

    private static String text(Dictionary dictionary, String key) {
        Value v = dictionary.getValue(key);
        // Turns a null Value into Java null and anything else into its toString form.
        return v.isNull() ? null : v.getValue().toString();
    }
}
