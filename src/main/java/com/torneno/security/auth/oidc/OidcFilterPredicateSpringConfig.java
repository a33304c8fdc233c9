/*
 * Registers the chain of skip-or-use rules evaluated by the rule-backed OIDC filter predicate.
 * Each rule is its own OidcSkipOrUseFilterRule bean, and Spring collects them all into the list
 * passed to OidcRuleBackedFilterPredicate, sorted by their @Order values 0 to 6. The configuration
 * is lazy, so these beans are created only when first needed.
 */
package com.torneno.security.auth.oidc;

import com.torneno.features.FeatureToggleClient;
import com.torneno.security.auth.OidcSSOsManager;
import com.torneno.security.auth.oidc.filter.predicate.OidcRuleBackedFilterPredicate;
import com.torneno.security.auth.oidc.filter.rule.OidcSkipOrUseFilterRule;
import com.torneno.security.auth.oidc.filter.rule.ShouldSkipWhenOidcIsNotEnabled;
import com.torneno.security.auth.oidc.filter.rule.ShouldSkipWhenRememberedAuthProviderIsNative;
import com.torneno.security.auth.oidc.filter.rule.ShouldSkipWhenRequestIsAuthenticated;
import com.torneno.security.auth.oidc.filter.rule.ShouldUseWhenDefaultSignInPageIsOidc;
import com.torneno.security.auth.oidc.filter.rule.ShouldUseWhenRequestIsOidcCallbackUri;
import com.torneno.security.auth.oidc.filter.rule.ShouldUseWhenSelfSelectLoginOptionIsEnabled;
import com.torneno.security.auth.oidc.filter.rule.ShouldUseWhenSignInQueryParamIsOidcFriendlyName;
import com.torneno.security.auth.rememberme.SsoRememberAuthProvider;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.annotation.Order;

@Lazy
@Configuration
public class OidcFilterPredicateSpringConfig {

    /**
     * Field-injected rather than taken as a method parameter; only the remembered-provider rule
     * uses it.
     */
    @Autowired
    private SsoRememberAuthProvider ssoRememberAuthProvider;

    @Bean
    public OidcRuleBackedFilterPredicate oidcRuleBackedFilterPredicate(List<OidcSkipOrUseFilterRule> rules) {
        return new OidcRuleBackedFilterPredicate(rules);
    };

    //Rule order is very important here. Higher the rule higher is the priority of the rule!

    @Bean
    @Order(0)
    public OidcSkipOrUseFilterRule shouldSkipWhenRequestIsAuthenticated() {
        return new ShouldSkipWhenRequestIsAuthenticated();
    }

    @Bean
    @Order(1)
    public OidcSkipOrUseFilterRule shouldSkipWhenOidcIsNotEnabled(OidcConfiguration oidcConfiguration) {
        return new ShouldSkipWhenOidcIsNotEnabled(oidcConfiguration);
    }

    /**
     * Callback detection comes after the authenticated and OIDC-enabled rules, but ahead of every
     * rule that inspects the sign-in parameter, the remembered provider or the sign-in page
     * settings.
     */
    @Bean
    @Order(2)
    public OidcSkipOrUseFilterRule shouldUseWhenRequestIsOidcCallbackUri(OidcSuiteConfiguration oidcSuiteConfiguration) {
        return new ShouldUseWhenRequestIsOidcCallbackUri(oidcSuiteConfiguration);
    }

    @Bean
    @Order(3)
    public OidcSkipOrUseFilterRule shouldUseWhenSignInQueryParamIsOidcFriendlyName(OidcFriendlyNameCheck oidcFriendlyNameCheck,
            FeatureToggleClient featureToggleClient) {
        return new ShouldUseWhenSignInQueryParamIsOidcFriendlyName(featureToggleClient, oidcFriendlyNameCheck);
    }

    /**
     * Sits after the friendly-name rule and before both sign-in page rules, so an explicit
     * "signin" value comes earlier in the list than the remembered provider.
     */
    @Bean
    @Order(4)
    public OidcSkipOrUseFilterRule shouldSkipWhenRememberedAuthProviderIsNative() {
        return new ShouldSkipWhenRememberedAuthProviderIsNative(ssoRememberAuthProvider);
    }

    @Bean
    @Order(5)
    public OidcSkipOrUseFilterRule shouldUseWhenSelfSelectLoginOptionIsEnabled(OidcSSOsManager oidcSSOsManager) {
        return new ShouldUseWhenSelfSelectLoginOptionIsEnabled(oidcSSOsManager);
    }

    @Bean
    @Order(6)
    public OidcSkipOrUseFilterRule shouldUseWhenDefaultSignInPageIsOidc(OidcSSOsManager oidcSSOsManager) {
        return new ShouldUseWhenDefaultSignInPageIsOidc(oidcSSOsManager);
    }

}
