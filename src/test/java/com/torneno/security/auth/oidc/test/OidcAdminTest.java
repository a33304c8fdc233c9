/*
 * Starts the provider process with the class path from the sign-in test's helper, then the server
 * on a port it picks itself, and records every HTTP session created afterwards through a listener
 * on the started context. Function and reaction tests call into that context directly through
 * CallFunction, with the Spring security context set in each test and cleared after it. The
 * test-button test signs the administrator in with the login form, finds that browser's server
 * session in the recorded map, and runs reactions in a mock request bound to that session. It then
 * follows the /oidc/test redirect through the provider and back to the callback page.
 */
package com.torneno.security.auth.oidc.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.web.ThreadLocalRequest;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.FunctionRepository;
import com.torneno.core.util.FluentValueList;
import com.torneno.example.CallFunction;
import com.torneno.security.SecurityConstants;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.security.auth.oidc.OidcEncryptionService;
import com.torneno.security.auth.oidc.OidcSignInTest;
import com.torneno.services.ServiceContextFactory;
import com.torneno.start.SecurityServer;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.personalization.DirectoryService;
import com.torneno.suiteapi.personalization.UserProfile;

import java.io.File;
import java.net.CookieManager;
import java.net.HttpCookie;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.session.HttpSessionCreatedEvent;

/**
 * The OIDC administration functions and reactions through the example's CallFunction on the started
 * program's context, and the settings test button round trip through the started program against
 * an OIDC provider (mock-oauth2-server in its own process, as in OidcSignInTest).
 */
public class OidcAdminTest {
  private static final Pattern LOGIN_TOKEN = Pattern.compile("name=\"X-APPIAN-CSRF-TOKEN\" value=\"([^\"]+)\"");
  /**
   * Session id to session, filled by the listener added in start and read by
   * signInAsAdministrator; a concurrent map because sessions are created on server threads.
   */
  private static final Map<String, HttpSession> SESSIONS = new ConcurrentHashMap<>();
  private static Process provider;
  private static String issuer;
  private static SecurityServer server;
  private static String base;
  private static ConfigurableApplicationContext ctx;

  @BeforeClass
  public static void start() throws Exception {
    File cp = File.createTempFile("oidc-provider", ".cp");
    // Same resolution as in the sign-in test: an offline attempt first, then a run without -o that
    // must succeed.
    if (OidcSignInTest.resolveProviderClassPath(cp, "-o") != 0) { // offline first, else download once
      assertEquals(0, OidcSignInTest.resolveProviderClassPath(cp, "-B"));
    }
    int port;
    // Bound to port 0 only to learn a free port, which is released before the provider takes it.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        Files.readString(cp.toPath()).trim(), "no.nav.security.mock.oauth2.StandaloneMockOAuth2ServerKt");
    pb.environment().put("SERVER_PORT", String.valueOf(port));
    pb.environment().put("JSON_CONFIG", "{\"interactiveLogin\":true}");
    provider = pb.redirectErrorStream(true).redirectOutput(File.createTempFile("oidc-provider", ".log")).start();
    issuer = "http://localhost:" + port + "/default";

    System.setProperty("security.home", Files.createTempDirectory("security-home").toString());
    server = SecurityServer.start(0);
    // A root context path becomes the empty string, so base plus "/oidc/test" has a single slash.
    base = "http://localhost:" + server.getPort() + (server.getContextPath().equals("/") ? "" : server.getContextPath());
    // Cast so a listener can be added to the running context.
    ctx = (ConfigurableApplicationContext) ApplicationContextHolder.getApplicationContext();
    // the host's engine runs a reaction in the signed-in user's request: the test keeps the sessions
    ctx.addApplicationListener((ApplicationListener<HttpSessionCreatedEvent>) e -> SESSIONS.put(e.getSession().getId(), e.getSession()));
    UserProfile bob = new UserProfile();
    bob.setUsername("bob");
    bob.setPassword("bob-password");
    // A plain non-administrator user, used both as the refused caller and as the provider user who
    // does not match the signed-in administrator.
    new DirectoryService(ServiceContextFactory.getAdministratorServiceContext()).createUser(bob);
    // Waits up to 120 tries of 500 ms for the provider's discovery document; a provider that never
    // answers makes the test-button test fail later rather than here.
    for (int i = 0; i < 120 && status(issuer + "/.well-known/openid-configuration") != 200; i++) {
      Thread.sleep(500);
    }
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
    provider.destroy();
  }

  @After
  public void signOut() {
    // Clears the context a test set, so an administrator or user context never carries into the
    // next test on this thread.
    SecurityContextHolder.clearContext();
  }

  private static int status(String url) {
    try {
      return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
          HttpResponse.BodyHandlers.discarding()).statusCode();
    } catch (Exception e) {
      return -1;
    }
  }

  private static Value<?> call(String name, String... args) throws Exception {
    // Runs the named function or reaction on the started context with string arguments; the cast
    // assumes the result is a Value.
    return (Value<?>) CallFunction.call(ctx, name, args);
  }

  /**
   * Builds one provider's settings as JSON text with the values pasted in unescaped, so callers
   * pass names and descriptions without quotes or backslashes. The client secret is encrypted by
   * the server's own service, and all endpoints point at the running provider.
   */
  private static String settings(String friendlyName, String description) {
    return "{\"friendlyName\": \"" + friendlyName + "\", \"description\": \"" + description + "\", \"clientId\": \"security\", "
        + "\"clientSecret\": \"" + ctx.getBean(OidcEncryptionService.class).encryptToString("s3cret") + "\", "
        + "\"issuerUri\": \"" + issuer + "\", \"authorizationEndpoint\": \"" + issuer + "/authorize\", "
        + "\"tokenEndpoint\": \"" + issuer + "/token\", \"jwksUri\": \"" + issuer + "/jwks\", \"scopes\": \"openid profile\", "
        + "\"usernameAttribute\": \"sub\", \"firstNameAttribute\": \"given_name\", \"lastNameAttribute\": \"family_name\", "
        + "\"emailAttribute\": \"email\", \"autoCreateUsers\": true}";
  }

  private static List<String> friendlyNames(Value<?> list) {
    List<String> names = new ArrayList<>();
    for (Value<?> v : FluentValueList.createFromExisting(list)) {
      // Each entry becomes name and priority joined by a slash, for example a provider stored
      // second gives "Name/2".
      names.add(((Record) v.getValue()).getValue("friendlyName") + "/" + ((Record) v.getValue()).getValue("priority"));
    }
    return names;
  }

  @Test
  public void everyFunctionAndReactionIsRegistered() {
    for (String fn : new String[] {"admin_getAllOidcSettings", "admin_getOidcCommonProperties", "isOidcAuthGroupUnique",
        "oidcSamlFriendlyNameUniquenessValidator", "oidcSamlDescriptionUniquenessValidator", "admin_getOidcSettingsByFriendlyName",
        "checkOidcTestResult", "isCurrentUserAuthenticateWithOidc", "getCurrentUserOidcSettings", "getOidcPersistedTokensStatus"}) {
      // Only checks that each name is registered, not what it does.
      assertNotNull(fn, FunctionRepository.getFunction(fn));
    }
    for (String reaction : new String[] {"admin_syncOidcSettingsReaction", "admin_UpdateOidcCommonPropertiesReaction",
        "test_deleteAllOidcSettingsAndConfigurationReaction", "admin_createOrUpdateOidcSettingsReaction",
        "test_autoConfigureMultipleOidcReaction", "removeOidcAsDefaultSignInIdp", "checkAndRemoveOidcFromSelfSelectionLinksReactionFunction",
        "removeOidcFromSelfSelectionPage", "testOidcSettings"}) {
      assertNotNull(reaction, FunctionRepository.getReaction(reaction));
    }
  }

  @Test
  public void syncStoresTheListInOrderAndTheValidatorsReportTakenNames() throws Exception {
    SpringSecurityContextHelper.setAdminSpringSecurityContextLazy();
    String two = "[" + settings("Okta", "Okta login") + ", " + settings("Azure", "Azure login") + "]";
    // Syncing the same two-entry list twice must leave two stored providers, with priorities 1 and
    // 2 in list order rather than duplicates.
    call("admin_syncOidcSettingsReaction", two);
    // the same list again replaces the stored providers
    call("admin_syncOidcSettingsReaction", two);
    assertEquals(List.of("Okta/1", "Azure/2"), friendlyNames(call("admin_getAllOidcSettings")));
    assertEquals("Azure login", ((Record) call("admin_getOidcSettingsByFriendlyName", "Azure").getValue()).getValue("description").toString());
    String grouped = "[{\"friendlyName\": \"Okta\", \"authenticationGroupUuid\": \"g-1\"}]";
    // The group UUID is already used by an entry of the given list, so it is not unique and the
    // call returns false.
    assertEquals(false, call("isOidcAuthGroupUnique", "g-1", grouped).booleanValue());
    // A UUID that no entry uses is reported as unique.
    assertTrue(call("isOidcAuthGroupUnique", "g-2", grouped).booleanValue());
    // the test button's functions: settings without a group serve every user, the first one wins
    assertEquals("Okta", ((Record) call("getCurrentUserOidcSettings", two).getValue()).getValue("friendlyName").toString());
    assertTrue(call("isCurrentUserAuthenticateWithOidc", settings("Azure", "Azure login")).booleanValue());

    // These validators return true when the value is already taken in the list, compared without
    // regard to case: the lowercase form of a listed name counts as taken, a name not in the list
    // does not.
    assertTrue(call("oidcSamlFriendlyNameUniquenessValidator", "azure", two).booleanValue());
    assertEquals(false, call("oidcSamlFriendlyNameUniquenessValidator", "Google", two).booleanValue());
    // Descriptions are matched the same way, so the upper-case form of a listed description is
    // taken.
    assertTrue(call("oidcSamlDescriptionUniquenessValidator", "OKTA LOGIN", two).booleanValue());
    // a list that names a provider twice is refused as a whole
    assertThrows(IllegalArgumentException.class, () -> call("admin_syncOidcSettingsReaction",
        "[" + settings("Okta", "one") + ", " + settings("okta", "two") + "]"));
    // After the refused sync, the stored list and its priorities are as before.
    assertEquals(List.of("Okta/1", "Azure/2"), friendlyNames(call("admin_getAllOidcSettings")));
  }

  @Test
  public void commonPropertiesAreSetAndTheTestReactionDeletesEverything() throws Exception {
    SpringSecurityContextHelper.setAdminSpringSecurityContextLazy();
    call("admin_syncOidcSettingsReaction", "[" + settings("Google", "Google login") + "]");
    // Turns OIDC and connected-system HTTP use on; the read-back below reports the first as
    // enabled.
    call("admin_UpdateOidcCommonPropertiesReaction", "{\"oidcEnabled\": true, \"httpConnectedSystemsEnabled\": true}");
    Dictionary common = (Dictionary) call("admin_getOidcCommonProperties").getValue();
    assertTrue(common.getValue("enabled").booleanValue());
    assertTrue(common.getValue("httpConnectedSystemsEnabled").booleanValue());

    // one more provider, then a change of it by its id
    Value<?> id = call("admin_createOrUpdateOidcSettingsReaction", settings("Ping", "Ping login"));
    // settings produces exactly one opening brace, so the replace inserts the id as the first
    // field of the object and the reaction updates rather than creates.
    call("admin_createOrUpdateOidcSettingsReaction", settings("Ping", "Ping sign-in").replace("{", "{\"id\": " + id.getValue() + ", "));
    // The provider added through createOrUpdate is listed first with priority 0, ahead of the
    // synced one with priority 1, and the update did not add a second entry.
    assertEquals(List.of("Ping/0", "Google/1"), friendlyNames(call("admin_getAllOidcSettings")));
    assertEquals("Ping sign-in", ((Record) call("admin_getOidcSettingsByFriendlyName", "Ping").getValue()).getValue("description").toString());

    // Removes every stored provider and resets the common properties, so enabled reads false
    // afterwards.
    call("test_deleteAllOidcSettingsAndConfigurationReaction");
    assertEquals(List.of(), friendlyNames(call("admin_getAllOidcSettings")));
    common = (Dictionary) call("admin_getOidcCommonProperties").getValue();
    assertEquals(false, common.getValue("enabled").booleanValue());
  }

  @Test
  public void aNonAdministratorIsRefused() {
    // Signs in as the non-administrator user created in start; the After method clears it.
    SpringSecurityContextHelper.setSpringSecurityContextLazy("bob");
    String[][] calls = {{"admin_getAllOidcSettings"}, {"admin_getOidcCommonProperties"}, {"admin_getOidcSettingsByFriendlyName", "Okta"},
        {"admin_syncOidcSettingsReaction", "[]"}, {"admin_UpdateOidcCommonPropertiesReaction", "{\"oidcEnabled\": true}"},
        {"test_deleteAllOidcSettingsAndConfigurationReaction"}};
    for (String[] c : calls) {
      // Each administrative function or reaction throws for this user; the function name is the
      // failure message, and the remaining array entries are its arguments.
      assertThrows(c[0], AppianRuntimeException.class, () -> CallFunction.call(ctx, c[0], java.util.Arrays.copyOfRange(c, 1, c.length)));
    }
  }

  // --- the test button, through the started program

  private static HttpClient browser() {
    // Keeps cookies but does not follow redirects, so the test can read the Location header of
    // /oidc/test.
    return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
  }

  private static HttpResponse<String> send(HttpClient browser, HttpRequest.Builder request) throws Exception {
    return browser.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /** Signs the administrator in with the form; gives the server's session of the browser. */
  private static HttpSession signInAsAdministrator(HttpClient browser) throws Exception {
    // The login page carries the form token; unlike the credentials, the token is URL-encoded when
    // added to the form.
    Matcher token = LOGIN_TOKEN.matcher(send(browser, HttpRequest.newBuilder(URI.create(base + "/portal/login.jsp"))).body());
    assertTrue(token.find());
    String form = "username=" + SecurityConstants.ADMIN_USERNAME + "&password=" + SecurityConstants.ADMIN_DEFAULT_PASSWORD
        + "&X-APPIAN-CSRF-TOKEN=" + URLEncoder.encode(token.group(1), StandardCharsets.UTF_8);
    send(browser, HttpRequest.newBuilder(URI.create(base + "/auth")).header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(form)));
    // Matches the browser's session cookie to a recorded session; startsWith rather than equals
    // still matches a cookie value that carries text after the session id.
    for (HttpCookie cookie : ((CookieManager) browser.cookieHandler().orElseThrow()).getCookieStore().getCookies()) {
      for (HttpSession session : SESSIONS.values()) {
        if (cookie.getName().equals("JSESSIONID") && cookie.getValue().startsWith(session.getId())) {
          return session;
        }
      }
    }
    // No recorded session matched, for example when the sign-in did not create a session after the
    // listener was added.
    throw new AssertionError("no session for the signed-in browser");
  }

  /** Calls a function or reaction in a request of the signed-in administrator's session, as the host does. */
  private static Value<?> callInSession(HttpSession session, String name, String... args) throws Exception {
    // The mock request carries the browser's real session, so a reaction that writes to the
    // current session writes where the server's /oidc/test handler will read it.
    MockHttpServletRequest adminRequest = new MockHttpServletRequest();
    adminRequest.setSession(session);
    ThreadLocalRequest.set(adminRequest);
    SpringSecurityContextHelper.setAdminSpringSecurityContextLazy();
    try {
      return call(name, args);
    } finally {
      // The request is unbound even on failure, so later calls on this thread do not see the
      // administrator's session.
      ThreadLocalRequest.set(null);
    }
  }

  private static boolean lastTestSucceeded(HttpSession session) throws Exception {
    // Reads the success flag of the test result stored in this session.
    return ((Dictionary) callInSession(session, "checkOidcTestResult").getValue()).getValue("success").booleanValue();
  }

  /** The test button: the settings under test into the session (the reaction), then the test page. */
  private static String testAs(HttpClient browser, HttpSession session, String providerUser) throws Exception {
    // Step one of the test button: the settings under test are put into the administrator's
    // session by the reaction.
    callInSession(session, "testOidcSettings", settings("Okta", "Okta login"));
    HttpResponse<String> toProvider = send(browser, HttpRequest.newBuilder(URI.create(base + "/oidc/test")));
    // /oidc/test must redirect to the provider; otherwise the status code becomes the failure
    // message.
    String authorize = toProvider.headers().firstValue("Location").orElseThrow(() -> new AssertionError(toProvider.statusCode()));
    assertTrue(authorize, authorize.startsWith(issuer + "/authorize?"));
    // The provider step uses a fresh client, and the provider user and claims are posted directly
    // to the authorize URL.
    HttpResponse<String> atProvider = send(HttpClient.newHttpClient(), HttpRequest.newBuilder(URI.create(authorize))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString("username=" + providerUser + "&claims=" + URLEncoder.encode(
            "{\"given_name\": \"Pat\", \"family_name\": \"Doe\", \"email\": \"pat@example.com\"}", StandardCharsets.UTF_8))));
    String callback = atProvider.headers().firstValue("Location").orElseThrow();
    assertTrue(callback, callback.startsWith(base + "/oidc/callback?"));
    // The callback goes through the signed-in browser so the server can compare the provider's
    // user with the session's user; the result page body is returned.
    return send(browser, HttpRequest.newBuilder(URI.create(callback))).body();
  }

  @Test
  public void testButtonSucceedsForTheSignedInUserAndFailsForAnother() throws Exception {
    HttpClient browser = browser();
    HttpSession session = signInAsAdministrator(browser);

    // Before any test run in this session there is no successful result.
    assertEquals(false, lastTestSucceeded(session));

    // Signing in at the provider as the administrator matches the session's user, so the page
    // reports Success and the stored flag turns true.
    String page = testAs(browser, session, SecurityConstants.ADMIN_USERNAME);
    assertTrue(page, page.contains("<p id=\"result\">Success</p>"));
    assertTrue(lastTestSucceeded(session));
    // A different provider user gives FailedIncorrectUser, and the stored flag goes back to false,
    // since each run replaces the last result.
    page = testAs(browser, session, "bob");
    assertTrue(page, page.contains("<p id=\"result\">FailedIncorrectUser</p>"));
    assertEquals(false, lastTestSucceeded(session));
  }
}
