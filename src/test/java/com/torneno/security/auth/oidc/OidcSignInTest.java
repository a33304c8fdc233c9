package com.torneno.security.auth.oidc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.torneno.ag.security.PasswordConfig;
import com.torneno.common.config.AdminServicesProvider;
import com.torneno.common.config.AppianServicesSpringConfig;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.features.FeatureToggleClient;
import com.torneno.features.FeatureToggleSpringConfig;
import com.torneno.security.auth.AppianAuthenticationProvider;
import com.torneno.security.auth.AppianAuthenticationSuccessHandler;
import com.torneno.security.auth.AppianRedirectStrategy;
import com.torneno.security.auth.CompositeAuthenticator;
import com.torneno.security.auth.ConditionalAuthenticatorWrapper;
import com.torneno.security.auth.GroupServiceHelper;
import com.torneno.security.auth.OidcSSOsManager;
import com.torneno.security.auth.OidcSSOsManagerImpl;
import com.torneno.security.auth.ProxyUrlRepairUtil;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.security.auth.SsoProxyUrlRepairUtil;
import com.torneno.security.auth.SsoProxyUrlRepairUtilAdapter;
import com.torneno.security.auth.UserSyncer;
import com.torneno.security.auth.oidc.logger.SSOAdminConsoleAuditLogger;
import com.torneno.security.auth.oidc.logger.SSOAdminConsoleAuditLoggerAdapter;
import com.torneno.security.auth.oidc.logout.OidcLogoutSuccessHandlerDelegate;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettings;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettingsCfg;
import com.torneno.security.auth.oidc.persistence.service.OidcSettingsService;
import com.torneno.security.auth.oidc.rememberme.SsoRememberAuthProviderAdapter;
import com.torneno.security.auth.oidc.test.OidcTestButtonAdaptersSpringConfig;
import com.torneno.security.auth.rememberme.SsoRememberAuthProvider;
import com.torneno.security.auth.saml.rememberidp.RememberIdpService;
import com.torneno.security.auth.saml.rememberidp.RememberIdpSpringConfig;
import com.torneno.security.auth.service.SignInPageUpdateAdapterImpl;
import com.torneno.security.auth.signin.cleanup.service.SignInPageUpdateService;
import com.torneno.security.auth.signin.config.SignInPageSharedConfig;
import com.torneno.security.auth.sso.SsoSpringConfig;
import com.torneno.security.auth.sso.config.SsoCommonSpringConfig;
import com.torneno.security.auth.sso.validation.oidc.service.OidcUniquenessValidatorService;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.AdminSecurityConfiguration;
import com.torneno.suite.cfg.SamlConfiguration;
import com.torneno.suite.cfg.adminconsole.AdminConsoleAuditLogger;
import com.torneno.suiteapi.personalization.UserProfile;
import com.torneno.suiteapi.security.auth.AppianUserDetails;
import com.torneno.suiteapi.security.auth.AppianUserDetailsService;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.security.web.authentication.session.NullAuthenticatedSessionStrategy;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Sign-in through an OIDC provider (mock-oauth2-server, run in its own process from the class path
 * of src/test/oidc-provider/pom.xml) with the OIDC filter and authenticator of the OIDC
 * configurations.
 */
public class OidcSignInTest {
  private static Process provider;
  private static String issuer;

  @Rule
  public TemporaryFolder home = new TemporaryFolder();
  private String previousHome;
  private AnnotationConfigApplicationContext ctx;
  private final MockHttpSession session = new MockHttpSession();

  @BeforeClass
  public static void startProvider() throws Exception {
    File cp = File.createTempFile("oidc-provider", ".cp");
    if (resolveProviderClassPath(cp, "-o") != 0) { // offline first, else download once
      assertEquals(0, resolveProviderClassPath(cp, "-B"));
    }
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        Files.readString(cp.toPath()).trim(), "no.nav.security.mock.oauth2.StandaloneMockOAuth2ServerKt");
    pb.environment().put("SERVER_PORT", String.valueOf(port));
    pb.environment().put("JSON_CONFIG", "{\"interactiveLogin\":true}");
    provider = pb.redirectErrorStream(true).redirectOutput(File.createTempFile("oidc-provider", ".log")).start();
    issuer = "http://localhost:" + port + "/default";
    for (int i = 0; i < 120 && get(issuer + "/.well-known/openid-configuration") != 200; i++) {
      Thread.sleep(500);
    }
  }

  private static int resolveProviderClassPath(File cp, String mode) throws Exception {
    String mvn = System.getProperty("maven.home") != null ? System.getProperty("maven.home") + "/bin/mvn" : "mvn";
    return new ProcessBuilder(mvn, "-B", mode, "-q", "-f", "src/test/oidc-provider/pom.xml",
        "dependency:build-classpath", "-Dmdep.outputFile=" + cp).inheritIO().start().waitFor();
  }

  private static int get(String url) {
    try {
      return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
          HttpResponse.BodyHandlers.discarding()).statusCode();
    } catch (Exception e) {
      return -1;
    }
  }

  @AfterClass
  public static void stopProvider() {
    provider.destroy();
  }

  @Before
  public void setUp() {
    previousHome = System.getProperty("security.home");
    System.setProperty("security.home", home.getRoot().getAbsolutePath());
    ctx = new AnnotationConfigApplicationContext();
    ApplicationContextHolder.setContext(ctx); // as the start does: before the beans are made
    ctx.register(OidcContext.class);
    ctx.refresh();
    ctx.getBean(OidcConfiguration.class).enable(true);
    OidcSettingsCfg settings = new OidcSettingsCfg();
    settings.setFriendlyName("mockidp");
    settings.setDescription("Mock provider");
    settings.setClientId("security");
    settings.setClientSecret(ctx.getBean(OidcEncryptionService.class).encryptToString("s3cret"));
    settings.setIssuerUri(issuer);
    settings.setAuthorizationEndpoint(issuer + "/authorize");
    settings.setTokenEndpoint(issuer + "/token");
    settings.setJwksUri(issuer + "/jwks");
    settings.setEndSessionEndpoint(issuer + "/endsession");
    settings.setScopes("openid profile email");
    settings.setUsernameAttribute("sub");
    settings.setFirstNameAttribute("given_name");
    settings.setLastNameAttribute("family_name");
    settings.setEmailAttribute("email");
    settings.setAutoCreateUsers(true);
    settings.setAutoUpdateUsers(true);
    SpringSecurityContextHelper.setAdminSpringSecurityContextLazy();
    ctx.getBean("oidcSettingsService", OidcSettingsService.class).create(settings);
    SecurityContextHolder.clearContext();
  }

  @After
  public void tearDown() {
    SecurityContextHolder.clearContext();
    ctx.close();
    if (previousHome == null) {
      System.clearProperty("security.home");
    } else {
      System.setProperty("security.home", previousHome);
    }
  }

  private MockHttpServletResponse filter(String pathAndQuery) throws Exception {
    MockHttpServletResponse response = new MockHttpServletResponse();
    ctx.getBean(OidcFilter.class).doFilter(request(pathAndQuery), response, new MockFilterChain());
    return response;
  }

  private MockHttpServletRequest request(String pathAndQuery) {
    URI uri = URI.create("http://localhost:8080/suite" + pathAndQuery);
    MockHttpServletRequest request = new MockHttpServletRequest("GET", uri.getPath());
    request.setContextPath("/suite");
    request.setServerPort(8080);
    request.setQueryString(uri.getRawQuery());
    UriComponentsBuilder.fromUri(uri).build().getQueryParams().forEach((name, values) ->
        values.forEach(value -> request.addParameter(name, URLDecoder.decode(value, StandardCharsets.UTF_8))));
    request.setSession(session);
    return request;
  }

  /** Signs in at the provider as the user with the given claims; gives the callback's path and query. */
  private String signInAtProvider(String authorizeUrl, String username, String claims) throws Exception {
    String form = "username=" + username + "&claims=" + URLEncoder.encode(claims, StandardCharsets.UTF_8);
    HttpResponse<Void> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(authorizeUrl))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.discarding());
    String callback = response.headers().firstValue("Location").orElseThrow();
    assertTrue(callback, callback.startsWith("http://localhost:8080/suite/oidc/callback?"));
    return callback.substring("http://localhost:8080/suite".length());
  }

  private UserProfile user(String username) {
    return ctx.getBean(AdminServicesProvider.class).userProfileService().getUser(username);
  }

  @Test
  public void callbackCreatesTheUserThenSyncsItAndLandsOnTheOriginalPage() throws Exception {
    String authorizeUrl = filter("/tempo/report?signin=mockidp").getRedirectedUrl();
    assertTrue(authorizeUrl, authorizeUrl.startsWith(issuer + "/authorize?"));

    String callback = signInAtProvider(authorizeUrl, "carol",
        "{\"given_name\":\"Carol\",\"family_name\":\"Jones\",\"email\":\"carol@example.com\"}");
    assertEquals("http://localhost:8080/suite/tempo/report?signin=mockidp", filter(callback).getRedirectedUrl());
    assertEquals("Jones", user("carol").getLastName());
    // The success listener got the sign-in event: it clears the tokens it does not keep.
    AppianUserDetails signedIn = (AppianUserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
    assertNull(((OidcAppianLoginContext) signedIn.getAppianLoginContext()).getAccessToken());

    // The next sign-in of the same (now known) user brings the provider's new values.
    SecurityContextHolder.clearContext();
    session.clearAttributes();
    authorizeUrl = filter("/tempo/home?signin=mockidp").getRedirectedUrl();
    callback = signInAtProvider(authorizeUrl, "carol",
        "{\"given_name\":\"Carol\",\"family_name\":\"Smith\",\"email\":\"carol.smith@example.com\"}");
    MockHttpServletResponse landed = filter(callback);
    assertEquals("http://localhost:8080/suite/tempo/home?signin=mockidp", landed.getRedirectedUrl());
    assertEquals("Smith", user("carol").getLastName());
    assertEquals("carol.smith@example.com", user("carol").getEmail());

    // Sign-out goes to the provider's end session endpoint with the user's ID token.
    MockHttpServletResponse signOut = new MockHttpServletResponse();
    assertTrue(ctx.getBean(OidcLogoutSuccessHandlerDelegate.class).delegate(new MockHttpServletRequest(), signOut,
        SecurityContextHolder.getContext().getAuthentication()));
    assertTrue(signOut.getRedirectedUrl(), signOut.getRedirectedUrl().startsWith(issuer + "/endsession?id_token_hint="));
  }

  @Test
  public void callbackWithAStateThatWasNotIssuedIsRefused() throws Exception {
    String authorizeUrl = filter("/tempo/report?signin=mockidp").getRedirectedUrl();
    String callback = signInAtProvider(authorizeUrl, "mallory", "{\"given_name\":\"M\",\"family_name\":\"M\",\"email\":\"m@example.com\"}");
    String forged = callback.replaceAll("state=[^&]*", "state=forged");

    MockHttpServletResponse response = filter(forged);
    assertEquals(401, response.getStatus());
    assertNull(SecurityContextHolder.getContext().getAuthentication());
  }

  @Test(expected = OidcAuthenticationTimeoutException.class)
  public void codeExchangeSlowerThanTheSuiteTimeoutFails() throws Exception {
    SuiteConfiguration suiteConfiguration = ctx.getBean(SuiteConfiguration.class);
    suiteConfiguration.setProperty("oidc.auth-timeout-milliseconds", 1);
    try {
      String authorizeUrl = filter("/tempo/report?signin=mockidp").getRedirectedUrl();
      String callback = signInAtProvider(authorizeUrl, "dave", "{}");
      ctx.getBean(OidcAuthCodeManager.class).process(request(callback), new MockHttpServletResponse(), WebAuthenticationDetailsSource::new);
    } finally {
      suiteConfiguration.setProperty("oidc.auth-timeout-milliseconds", null);
    }
  }

  @Test
  public void settingsUpdateRefusesATakenNameAndDropsARemovedProviderFromTheSignInPage() {
    SamlConfiguration samlConfig = ctx.getBean("samlConfig", SamlConfiguration.class);
    samlConfig.setDefaultIdpEntityId("mockidp");
    OidcSettingsService service = ctx.getBean("oidcSettingsService", OidcSettingsService.class);
    UniquenessValidatorAdapter unique = new UniquenessValidatorAdapterImpl(ctx.getBean(OidcUniquenessValidatorService.class));
    SignInPageUpdateAdapter signIn = new SignInPageUpdateAdapterImpl(ctx.getBean(SignInPageUpdateService.class));
    SpringSecurityContextHelper.setAdminSpringSecurityContextLazy();
    OidcSettingsCfg twin = new OidcSettingsCfg();
    twin.setFriendlyName("MockIdp");
    List<OidcSettings> both = new ArrayList<>(service.getAllOidcSettings());
    both.add(twin);

    assertThrows(IllegalArgumentException.class, () -> service.updateAll(both, unique, signIn));
    assertTrue(service.updateAll(List.of(), unique, signIn).signInPageUpdated());
    assertEquals("", samlConfig.getDefaultIdpEntityId());
  }

  @Test
  public void withOidcOffTheFilterLetsRequestsPass() throws Exception {
    ctx.getBean(OidcConfiguration.class).enable(false);
    MockHttpServletResponse response = filter("/tempo/report?signin=mockidp");
    assertNull(response.getRedirectedUrl());
    assertEquals(200, response.getStatus());
  }

  /**
   * The OIDC configurations that compile without the SAML types, plus what OidcAdaptersSpringConfig,
   * OidcAuthenticatorSpringConfig and BaseAuthenticationSpringConfig give (they wait for them).
   */
  @Configuration
  @Import({AppianServicesSpringConfig.class, FeatureToggleSpringConfig.class, SsoCommonSpringConfig.class,
      OidcConfigurationSpringConfig.class, OidcSettingsSelectorSpringConfig.class, OidcEncryptionServiceAdapterSpringConfig.class,
      OidcTestButtonAdaptersSpringConfig.class, OidcFilterSpringConfig.class, RememberIdpSpringConfig.class, SsoSpringConfig.class,
      SignInPageSharedConfig.class})
  static class OidcContext {
    @Bean
    public PasswordConfig passwordConfig() {
      return new PasswordConfig();
    }

    @Bean
    public SamlConfiguration samlConfig() {
      return new SamlConfiguration();
    }

    @Bean
    public OidcSuiteConfiguration oidcSuiteConfiguration(SuiteConfiguration suiteConfiguration) {
      return new OidcSuiteConfigurationAdapter(suiteConfiguration);
    }

    @Bean
    public OidcSettingsService oidcSettingsServiceAdminContextDecorator(@Qualifier("oidcSettingsService") OidcSettingsService base) {
      return new OidcSettingsServiceAdminContextDecorator(base);
    }

    @Bean
    public SsoProxyUrlRepairUtil ssoProxyUrlRepairUtil(ProxyUrlRepairUtil proxyUrlRepairUtil) {
      return new SsoProxyUrlRepairUtilAdapter(proxyUrlRepairUtil);
    }

    @Bean
    public OidcSpringSecurityContextHelper oidcSpringSecurityContextHelper() {
      return new OidcSpringSecurityContextHelperAdapter();
    }

    @Bean
    public OidcSSOsManager oidcSSOsManager(SamlConfiguration samlConfig, FeatureToggleClient toggles,
        @Qualifier("oidcSettingsServiceAdminContextDecorator") OidcSettingsService settings, AdminSecurityConfiguration admin) {
      return new OidcSSOsManagerImpl(samlConfig, toggles, settings, admin);
    }

    @Bean
    public SSOAdminConsoleAuditLogger ssoAdminConsoleAuditLogger(AdminConsoleAuditLogger adminConsoleAuditLogger) {
      return new SSOAdminConsoleAuditLoggerAdapter(adminConsoleAuditLogger);
    }

    @Bean
    public SsoRememberAuthProvider ssoRememberAuthProvider(RememberIdpService rememberIdpService) {
      return new SsoRememberAuthProviderAdapter(rememberIdpService);
    }

    @Bean
    public OidcAuthenticator oidcAuthenticator(AdminServicesProvider adminServicesProvider, UserSyncer userSyncer,
        @Lazy @Qualifier("oidcSettingsServiceTestStateDecorator") OidcSettingsService settings) {
      return new OidcAuthenticator(adminServicesProvider.userProfileService(), userSyncer, settings);
    }

    @Bean
    public ConditionalAuthenticatorWrapper oidcAuthenticatorWrapper(AppianUserDetailsService userDetailsService,
        OidcConfiguration oidcConfiguration, OidcAuthenticator oidcAuthenticator, OidcSettingsSelector selector,
        @Lazy @Qualifier("oidcSettingsServiceTestStateDecorator") OidcSettingsService settings, FeatureToggleClient toggles) {
      return new OidcAuthenticatorWrapper(userDetailsService, oidcConfiguration, oidcAuthenticator, selector, settings, toggles);
    }

    @Bean
    public OidcLogoutSuccessHandlerDelegate oidcLogoutSuccessHandlerDelegate(OidcSettingsSelector selector, FeatureToggleClient toggles,
        @Lazy @Qualifier("oidcSettingsServiceTestStateDecorator") OidcSettingsService settings) {
      return new OidcLogoutSuccessHandlerDelegate(settings, selector, toggles);
    }

    @Bean
    public OidcAuthenticatorSuccessListener oidcAuthenticatorSuccessListener(OidcConfiguration oidcConfiguration,
        GroupServiceHelper groupServiceHelper) {
      return new OidcAuthenticatorSuccessListener(oidcConfiguration, new OidcAuthenticatorTokenHandlerImpl(null),
          new OidcIntegrationsMembershipCheck(groupServiceHelper));
    }

    @Bean
    public AppianRedirectStrategy appianRedirectStrategy() {
      return new AppianRedirectStrategy();
    }

    @Bean
    public AppianAuthenticationSuccessHandler appianAuthenticationSuccessHandler(AppianRedirectStrategy appianRedirectStrategy) {
      return new AppianAuthenticationSuccessHandler(appianRedirectStrategy);
    }

    @Bean
    public SessionAuthenticationStrategy portalSessionAuthenticationStrategy() {
      return new NullAuthenticatedSessionStrategy();
    }

    @Bean
    public AuthenticationManager authenticationManager(ConditionalAuthenticatorWrapper oidcAuthenticatorWrapper) {
      return new ProviderManager(new AppianAuthenticationProvider(new CompositeAuthenticator(ImmutableList.of(oidcAuthenticatorWrapper))));
    }
  }
}
