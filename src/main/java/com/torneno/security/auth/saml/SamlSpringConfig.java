/*
 * Wires the service-provider side of SAML sign-in and logout on top of the shared and binding
 * configs. Incoming messages pass through SamlMessageValidator, which pairs a SecurityPolicy built
 * from every SecurityPolicyRule bean with a SamlSignatureValidator. That validator's trust engine
 * takes its keys from a credential resolver backed by SamlConfiguration. SamlAuthenticator uses
 * the message validator and is exposed through SamlAuthenticatorWrapper. IdentityProviderManager,
 * built from the request and response generators and the binding adapter, is shared by the filter,
 * the logout request handler and the logout success handler. Beans marked lazy are built on first
 * use; the rest, such as the replay store, policy rules, user creator and logout redirecter, are
 * built at startup.
 */
package com.torneno.security.auth.saml;

import com.torneno.common.config.AdminServicesProvider;
import com.torneno.common.config.AppianAdminServicesSpringConfig;
import com.torneno.core.expr.tree.FunctionRepository;
import com.torneno.security.auth.AppianAuthenticationSuccessHandler;
import com.torneno.security.auth.ConditionalAuthenticatorWrapper;
import com.torneno.security.auth.ExternalAuthUserCreator;
import com.torneno.security.auth.GroupServiceHelper;
import com.torneno.security.auth.SamlLogoutSuccessHandler;
import com.torneno.security.auth.UserCreator;
import com.torneno.security.auth.saml.functions.SamlSpMetadataProviderFunction;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.SamlConfiguration;
import com.torneno.suiteapi.common.spring.security.CompositeSessionAuthenticationStrategy;
import com.torneno.suiteapi.security.auth.AppianUserDetailsService;

import java.util.List;

import org.opensaml.common.binding.security.IssueInstantRule;
import org.opensaml.common.binding.security.MessageReplayRule;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.util.storage.MapBasedStorageService;
import org.opensaml.util.storage.ReplayCache;
import org.opensaml.util.storage.ReplayCacheEntry;
import org.opensaml.ws.security.SecurityPolicy;
import org.opensaml.ws.security.SecurityPolicyRule;
import org.opensaml.ws.security.provider.BasicSecurityPolicy;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.security.credential.CredentialResolver;
import org.opensaml.xml.signature.impl.ExplicitKeySignatureTrustEngine;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;

@Configuration
@Import({
  AppianAdminServicesSpringConfig.class,
  SamlBindingSpringConfig.class,
  SamlSharedSpringConfig.class,
})
public class SamlSpringConfig {

  // Issuer values come from samlConfig, and this one generator is shared by the request and
  // response generators below.
  @Lazy
  @Bean
  public IssuerGenerator issuerGenerator(
      SamlConfiguration samlConfig,
      XMLObjectBuilderFactory xmlObjectBuilderFactory) {
    return new IssuerGenerator(samlConfig, xmlObjectBuilderFactory);
  }

  @Lazy
  @Bean
  public SamlRequestGenerator authnRequestGenerator(
      SamlConfiguration samlConfig,
      IssuerGenerator issuerGenerator,
      XMLObjectBuilderFactory xmlObjectBuilderFactory) {
    return new SamlRequestGenerator(samlConfig, issuerGenerator, xmlObjectBuilderFactory);
  }

  @Lazy
  @Bean
  public SamlResponseGenerator samlResponseGenerator(
      IssuerGenerator issuerGenerator) {
    return new SamlResponseGenerator(issuerGenerator);
  }

  // A plain in-memory map, so replay detection covers only messages seen by this process and is
  // lost on restart.
  @Bean
  public MapBasedStorageService<String, ReplayCacheEntry> mapBasedStorageService() {
    return new MapBasedStorageService<String, ReplayCacheEntry>();
  }

  @Bean
  public ReplayCache replayCache(MapBasedStorageService<String, ReplayCacheEntry> mapBasedStorageService) {
    // entries are kept for four hours
    return new ReplayCache(mapBasedStorageService, 14400000L);
  }

  // Rejects a message whose issuer and message ID are already in the replay cache, so each such
  // pair is accepted once within the cache's retention window.
  @Bean
  public SecurityPolicyRule messageReplayRule(ReplayCache replayCache) {
    return new MessageReplayRule(replayCache);
  }

  @Bean
  public SecurityPolicyRule issueInstantRule() {
    // clock skew and expiration, in seconds
    final IssueInstantRule issueInstantRule = new IssueInstantRule(90, 300);
    // Not required: a message with no issue instant passes this rule, while one that has an issue
    // instant must fall inside the window. With 90 s skew and 300 s expiry, a message issued at
    // 12:00:00 is accepted from 11:58:30 until 12:06:30.
    issueInstantRule.setRequiredRule(false);
    return issueInstantRule;
  }

  @Lazy
  @Bean
  public ExplicitKeySignatureTrustEngine explicitKeySignatureTrustEngine(
      CredentialResolver metadataCredentialResolver) {
    // Trusted keys come from the metadata credential resolver. OpenSAML's global default KeyInfo
    // resolver reads keys from the signature's KeyInfo so they can be checked against those
    // trusted keys.
    return new ExplicitKeySignatureTrustEngine(
        metadataCredentialResolver, org.opensaml.Configuration.getGlobalSecurityConfiguration().getDefaultKeyInfoCredentialResolver());
  }

  @Lazy
  @Bean
  public CredentialResolver metadataCredentialResolver(SamlConfiguration samlConfig) {
    return new AppianMetadataCredentialResolver(samlConfig);
  }

  @Lazy
  @Bean
  public SecurityPolicy securityPolicy(List<SecurityPolicyRule> securityPolicyRuleList) {
    final BasicSecurityPolicy basicSecurityPolicy = new BasicSecurityPolicy();
    basicSecurityPolicy.getPolicyRules().addAll(securityPolicyRuleList);
    return basicSecurityPolicy;
  }

  @Lazy
  @Bean
  public SamlSignatureValidator samlSignatureValidator(
      SAMLSignatureProfileValidator samlSignatureProfileValidator,
      ExplicitKeySignatureTrustEngine explicitKeySignatureTrustEngine) {
    return new SamlSignatureValidator(samlSignatureProfileValidator, explicitKeySignatureTrustEngine);
  }

  @Bean
  public UserCreator externalAuthUserCreator() {
    return new ExternalAuthUserCreator();
  }

  @Lazy
  @Bean
  public SamlAuthenticator samlAuthenticator(
      AdminServicesProvider adminServicesProvider,
      SamlMessageValidator samlMessageValidator,
      SamlConfiguration samlConfig,
      UserCreator userCreator) {
    // The user profile service is taken from the admin services provider when the bean is built;
    // the UserCreator is the externalAuthUserCreator bean, the only one defined here.
    return new SamlAuthenticator(
        adminServicesProvider.userProfileService(), samlMessageValidator, samlConfig, userCreator);
  }

  @Lazy
  @Bean
  public SamlMessageValidator samlMessageValidator(
      SecurityPolicy securityPolicy,
      SamlConfiguration samlConfig,
      SamlSignatureValidator samlSignatureValidator) {
    // One validator instance serves sign-in through samlAuthenticator and logout through
    // samlLogoutRequestHandler, so a change to the policy or to signature checking applies to
    // both.
    return new SamlMessageValidator(securityPolicy, samlConfig, samlSignatureValidator);
  }

  @Lazy
  @Bean
  public IdentityProviderManager identityProviderManager(
      SamlBindingAdapter samlBindingAdapter,
      SamlRequestGenerator samlRequestGenerator,
      SamlResponseGenerator samlResponseGenerator,
      SamlConfiguration samlConfig,
      MessageEncoderResolver messageEncoderResolver,
      MessageDecoderResolver messageDecoderResolver,
      XMLObjectBuilderFactory xmlObjectBuilderFactory) {
    return new IdentityProviderManager(
        samlBindingAdapter,
        samlRequestGenerator,
        samlResponseGenerator,
        samlConfig,
        messageEncoderResolver,
        xmlObjectBuilderFactory);
  }

  @Lazy
  @Bean
  public SamlFilter samlFilter(
      AuthenticationManager authenticationManager,
      SamlConfiguration samlConfig,
      IdentityProviderManager identityProviderManager,
      AppianAuthenticationSuccessHandler appianAuthenticationSuccessHandler,
      CompositeSessionAuthenticationStrategy appianSamlPortalSessionAuthenticationStrategy) {
    return new SamlFilter(
        authenticationManager,
        samlConfig,
        identityProviderManager,
        appianAuthenticationSuccessHandler,
        appianSamlPortalSessionAuthenticationStrategy);
  }

  @Lazy
  @Bean
  public SamlLogoutRequestHandler samlLogoutRequestHandler(
      SecurityContextLogoutHandler securityContextLogoutHandler,
      IdentityProviderManager identityProviderManager,
      SamlMessageValidator samlMessageValidator) {
    return new SamlLogoutRequestHandler(
        securityContextLogoutHandler,
        samlMessageValidator,
        identityProviderManager);
  }

  @Lazy
  @Bean
  public ConditionalAuthenticatorWrapper samlAuthenticatorWrapper(
      AppianUserDetailsService appianUserDetailsService,
      SamlConfiguration samlConfig,
      SamlAuthenticator samlAuthenticator,
      GroupServiceHelper groupServiceHelper) {
    return new SamlAuthenticatorWrapper(
        appianUserDetailsService, samlConfig, samlAuthenticator, groupServiceHelper);
  }

  @Lazy
  @Bean
  public SamlSpMetadataProviderFunction samlSpMetadataProviderFunction() {
    // Fetched by name from the function repository on first use; the cast throws
    // ClassCastException if a function of another type is registered under that name.
    return (SamlSpMetadataProviderFunction) FunctionRepository.getFunction("generatespmetadata_appian_internal");
  }

  @Lazy
  @Bean
  public SamlLogoutSuccessHandler logoutSuccessHandler(
      SamlConfiguration samlConfig,
      IdentityProviderManager identityProviderManager,
      GroupServiceHelper groupServiceHelper,
      AppianLogoutRedirecter appianLogoutRedirecter) {
    final SamlLogoutSuccessHandler samlLogoutSuccessHandler = new SamlLogoutSuccessHandler(
        samlConfig, identityProviderManager, groupServiceHelper, appianLogoutRedirecter);
    // These two setters make '/' the destination after logout regardless of any target the request
    // names.
    samlLogoutSuccessHandler.setDefaultTargetUrl("/");
    samlLogoutSuccessHandler.setAlwaysUseDefaultTargetUrl(true);
    return samlLogoutSuccessHandler;
  }

  @Bean
  public SamlLogoutResponseHandler samlLogoutResponseHandler(
      AppianLogoutRedirecter appianLogoutRedirecter) {
    return new SamlLogoutResponseHandler(appianLogoutRedirecter);
  }

  @Bean
  public AppianLogoutRedirecter appianLogoutRedirecter(SuiteConfiguration suiteConfiguration) {
    // The base URI is read once, when the bean is built, and this single redirecter is shared by
    // the logout success handler and the logout response handler.
    return new AppianLogoutRedirecter(suiteConfiguration.getBaseUri());
  }

  @Lazy
  @Bean
  public SAMLSignatureProfileValidator samlSignatureProfileValidator() {
    return new SAMLSignatureProfileValidator();
  }

  @Bean
  public SamlLogoutHandler samlLogoutHandler() {
    return new SamlLogoutHandler();
  }

}
