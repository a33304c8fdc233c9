/*
 * Before the tests, Maven writes the provider's class path to a temporary file, the provider is
 * launched as a child JVM on a free port, and the server is started on the port written into the
 * home's suite settings. One provider record named mockidp is stored under an administrator
 * context, then setup polls the provider's discovery document until it answers. Redirects are not
 * followed, so each test reads every Location header itself and sends it on, with the provider
 * step made by a separate cookie-less client. The server and the stored provider are shared by all
 * tests, so tests that change settings restore them in finally blocks.
 */
package com.torneno.security.auth.oidc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torneno.common.config.AdminServicesProvider;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettings;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettingsCfg;
import com.torneno.security.auth.oidc.persistence.service.OidcSettingsService;
import com.torneno.start.SecurityServer;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.SamlConfiguration;
import com.torneno.suiteapi.personalization.UserProfile;

import java.io.File;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * OIDC sign-in and sign-out through the started server, with OIDC switched on in the home's
 * settings and a stored provider that points at mock-oauth2-server (run in its own process from the
 * class path of src/test/oidc-provider/pom.xml, as its libraries clash with the project's).
 */
public class OidcSignInTest {
  private static Process provider;
  private static String issuer;
  private static SecurityServer server;
  private static String base;

  @BeforeClass
  public static void start() throws Exception {
    // Receives the class path that dependency:build-classpath writes out; its trimmed content
    // becomes the child JVM's -cp argument.
    File cp = File.createTempFile("oidc-provider", ".cp");
    // A nonzero exit from the offline run means the artifacts are not in the local repository; the
    // second call runs without -o and must then exit 0.
    if (resolveProviderClassPath(cp, "-o") != 0) { // offline first, else download once
      assertEquals(0, resolveProviderClassPath(cp, "-B"));
    }
    int port = freePort();
    // Uses the java binary of the running JVM, so the provider runs on the same Java as the tests.
    ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        Files.readString(cp.toPath()).trim(), "no.nav.security.mock.oauth2.StandaloneMockOAuth2ServerKt");
    pb.environment().put("SERVER_PORT", String.valueOf(port));
    // Interactive login makes the provider's authorize endpoint take a posted username and claims,
    // which is the form signInAtProvider sends.
    pb.environment().put("JSON_CONFIG", "{\"interactiveLogin\":true}");
    // Standard error is merged into standard output, and both go to a temporary log file.
    provider = pb.redirectErrorStream(true).redirectOutput(File.createTempFile("oidc-provider", ".log")).start();
    // Every provider endpoint in mockIdp is built under this issuer path.
    issuer = "http://localhost:" + port + "/default";

    File home = Files.createTempDirectory("security-home").toFile();
    System.setProperty("security.home", home.getPath());
    new File(home, "conf").mkdirs();
    // The home's OIDC settings file switches OIDC on before the server reads it at start.
    Files.writeString(new File(home, "conf/oidc.properties").toPath(), "enabled=true\n");
    // The sign-in returns to the site's address of the settings (conf.suite), so the server listens there
    port = freePort();
    // The same port is passed to start just below, so the site address from these settings and the
    // listening port agree.
    Files.writeString(new File(home, "conf/suite.properties").toPath(), "server.port=" + port + "\n");
    server = SecurityServer.start(port);
    base = "http://localhost:" + port + server.getContextPath();

    // Creating the provider record needs an administrator context, which is cleared right after so
    // tests do not run as administrator.
    SpringSecurityContextHelper.setAdminSpringSecurityContextLazy();
    settingsService().create(mockIdp());
    SecurityContextHolder.clearContext();
    // Waits up to 120 tries of 500 ms, about a minute, for the discovery document; the loop ends
    // after the last try without failing, leaving later steps to fail.
    for (int i = 0; i < 120 && status(issuer + "/.well-known/openid-configuration") != 200; i++) {
      Thread.sleep(500);
    }
  }

  private static int freePort() throws Exception {
    // Binding port 0 lets the system pick a free port, which is read and then released when the
    // socket closes.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  private static OidcSettingsCfg mockIdp() {
    OidcSettingsCfg settings = new OidcSettingsCfg();
    settings.setFriendlyName("mockidp");
    settings.setClientId("security");
    // The secret is stored in encrypted form, made by the server's own encryption service so the
    // server can decrypt it.
    settings.setClientSecret(ApplicationContextHolder.getBean(OidcEncryptionService.class).encryptToString("s3cret"));
    settings.setIssuerUri(issuer);
    settings.setAuthorizationEndpoint(issuer + "/authorize");
    settings.setTokenEndpoint(issuer + "/token");
    settings.setJwksUri(issuer + "/jwks");
    settings.setEndSessionEndpoint(issuer + "/endsession");
    settings.setScopes("openid profile email");
    // The sub claim becomes the username, so the username posted to the provider is the user the
    // server signs in and creates.
    settings.setUsernameAttribute("sub");
    settings.setFirstNameAttribute("given_name");
    settings.setLastNameAttribute("family_name");
    settings.setEmailAttribute("email");
    settings.setAutoCreateUsers(true);
    settings.setAutoUpdateUsers(true);
    return settings;
  }

  /**
   * Public so other test classes can reuse it; returns Maven's exit code, using the mvn under
   * maven.home when that property is set and otherwise the one on the path.
   */
  public static int resolveProviderClassPath(File cp, String mode) throws Exception {
    String mvn = System.getProperty("maven.home") != null ? System.getProperty("maven.home") + "/bin/mvn" : "mvn";
    return new ProcessBuilder(mvn, "-B", mode, "-q", "-f", "src/test/oidc-provider/pom.xml",
        "dependency:build-classpath", "-Dmdep.outputFile=" + cp).inheritIO().start().waitFor();
  }

  private static int status(String url) {
    try {
      // Any failure, such as connection refused while the provider is still starting, is reported
      // as -1, which keeps the startup poll going.
      return send(HttpClient.newHttpClient(), url, null).statusCode();
    } catch (Exception e) {
      return -1;
    }
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
    provider.destroy();
  }

  private static OidcSettingsService settingsService() {
    return ApplicationContextHolder.getBean("oidcSettingsService", OidcSettingsService.class);
  }

  private static HttpClient browser() {
    return HttpClient.newBuilder().cookieHandler(new CookieManager()).build(); // redirects are not followed
  }

  private static HttpResponse<String> send(HttpClient browser, String url, String form) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
    // A null form sends a GET; otherwise the form is posted URL-encoded.
    if (form != null) {
      request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
    }
    return browser.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  private static String location(HttpResponse<?> response) {
    // An absent Location header becomes the empty string, so the startsWith checks fail with the
    // value as their message instead of throwing.
    return response.headers().firstValue("Location").orElse("");
  }

  /** Asks for the page with ?signin=mockidp, signs in at the provider with the claims; gives the callback URL. */
  private static String signInAtProvider(HttpClient browser, String page, String username, String claims) throws Exception {
    // Asking for a page with the signin parameter makes the server answer with a redirect to the
    // provider's authorize URL.
    String authorize = location(send(browser, base + page + "?signin=mockidp", null));
    assertTrue(authorize, authorize.startsWith(issuer + "/authorize?"));
    // The provider is called with a fresh client, so the server's cookies never go to it; only the
    // callback URL it returns goes back through the test's browser.
    String callback = location(send(HttpClient.newHttpClient(), authorize,
        "username=" + username + "&claims=" + URLEncoder.encode(claims, StandardCharsets.UTF_8)));
    assertTrue(callback, callback.startsWith(base + "/oidc/callback?"));
    return callback;
  }

  private static UserProfile user(String username) {
    return ApplicationContextHolder.getBean(AdminServicesProvider.class).userProfileService().getUser(username);
  }

  @Test
  public void callbackCreatesThenSyncsTheUserLandsOnTheOriginalPageAndLogoutGoesToTheProvider() throws Exception {
    HttpClient browser = browser();
    String callback = signInAtProvider(browser, "/index.jsp", "carol",
        "{\"given_name\":\"Carol\",\"family_name\":\"Jones\",\"email\":\"carol@example.com\"}");
    // Following the callback sets the session and redirects to the page first asked for, signin
    // parameter included.
    assertEquals(base + "/index.jsp?signin=mockidp", location(send(browser, callback, null)));
    assertTrue(send(browser, base + "/index.jsp", null).body().contains("Signed in as <span id=\"user\">carol"));
    assertEquals("Jones", user("carol").getLastName());
    String audit = Files.readString(new File(System.getProperty("security.home"), "logs/login-audit.csv").toPath());
    // (?s) lets .* span line breaks, so the user name and the later text may sit anywhere in the
    // audit file, in that order.
    assertTrue(audit, audit.matches("(?s).*carol.*Portal.*")); // with the sign-in's details

    // The next sign-in of the (now known) user brings the provider's new values.
    HttpClient again = browser();
    callback = signInAtProvider(again, "/portal/logout.jsp", "carol",
        "{\"given_name\":\"Carol\",\"family_name\":\"Smith\",\"email\":\"carol.smith@example.com\"}");
    assertEquals(base + "/portal/logout.jsp?signin=mockidp", location(send(again, callback, null)));
    assertEquals("carol.smith@example.com", user("carol").getEmail());

    // With an OIDC session, logout redirects to the provider's end-session endpoint with the ID
    // token as hint.
    String endSession = location(send(again, base + "/logout", null));
    assertTrue(endSession, endSession.startsWith(issuer + "/endsession?id_token_hint="));
  }

  @Test
  public void callbackWithAStateThatWasNotIssuedIsRefused() throws Exception {
    HttpClient browser = browser();
    String callback = signInAtProvider(browser, "/index.jsp", "mallory",
        "{\"given_name\":\"M\",\"family_name\":\"M\",\"email\":\"m@example.com\"}");
    // Only the state value is swapped; the rest of the callback is real, so the 401 comes from the
    // state check alone.
    assertEquals(401, send(browser, callback.replaceAll("state=[^&]*", "state=forged"), null).statusCode());
  }

  @Test
  public void codeExchangeSlowerThanTheSuiteTimeoutIsRefused() throws Exception {
    SuiteConfiguration suiteConfiguration = ApplicationContextHolder.getBean(SuiteConfiguration.class);
    // A one-millisecond limit is shorter than the code exchange with the provider, so the callback
    // is refused; the finally block removes the override so other tests get the default.
    suiteConfiguration.setProperty("oidc.auth-timeout-milliseconds", 1);
    try {
      HttpClient browser = browser();
      String callback = signInAtProvider(browser, "/index.jsp", "dave",
          "{\"given_name\":\"Dave\",\"family_name\":\"Lee\",\"email\":\"dave@example.com\"}");
      assertEquals(401, send(browser, callback, null).statusCode());
    } finally {
      suiteConfiguration.setProperty("oidc.auth-timeout-milliseconds", null);
    }
  }

  @Test
  public void withOidcOffTheFilterLetsRequestsPass() throws Exception {
    OidcConfiguration oidcConfiguration = ApplicationContextHolder.getBean(OidcConfiguration.class);
    // With OIDC off, the signin parameter is ignored and the unauthenticated request is sent on to
    // the login page; finally turns OIDC back on.
    oidcConfiguration.enable(false);
    try {
      assertTrue(location(send(browser(), base + "/index.jsp?signin=mockidp", null)).contains("/portal/login.jsp"));
    } finally {
      oidcConfiguration.enable(true);
    }
  }

  @Test
  public void settingsUpdateRefusesATakenNameAndDropsARemovedProviderFromTheSignInPage() {
    SamlConfiguration samlConfig = ApplicationContextHolder.getBean("samlConfig", SamlConfiguration.class);
    // Makes the stored provider the default sign-in choice, so removing it shows up as a change to
    // the sign-in page.
    samlConfig.setDefaultIdpEntityId("mockidp");
    UniquenessValidatorAdapter unique = ApplicationContextHolder.getBean(UniquenessValidatorAdapter.class);
    SignInPageUpdateAdapter signIn = ApplicationContextHolder.getBean(SignInPageUpdateAdapter.class);
    SpringSecurityContextHelper.setAdminSpringSecurityContextLazy();
    try {
      OidcSettingsCfg twin = new OidcSettingsCfg();
      // Differs from the stored mockidp only in letter case, and updateAll rejects the whole list
      // with IllegalArgumentException.
      twin.setFriendlyName("MockIdp");
      List<OidcSettings> withTwin = new ArrayList<>(settingsService().getAllOidcSettings());
      withTwin.add(twin);
      assertThrows(IllegalArgumentException.class, () -> settingsService().updateAll(withTwin, unique, signIn));
      // An empty list removes the stored provider; the result reports a sign-in page change and
      // the default identity provider is cleared to the empty string.
      assertTrue(settingsService().updateAll(List.of(), unique, signIn).signInPageUpdated());
      assertEquals("", samlConfig.getDefaultIdpEntityId());
    } finally {
      // The stored provider is recreated and the administrator context cleared even when an
      // assertion above fails.
      settingsService().create(mockIdp()); // back for the other tests
      SecurityContextHolder.clearContext();
    }
  }
}
