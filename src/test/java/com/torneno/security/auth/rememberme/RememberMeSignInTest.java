/*
 * Tests remember-me sign-in end to end against a server started on a free port, with a temporary
 * home and a user created once for the class. The methods run in name order because the last one
 * stops the server and starts it again with remember-me off. signIn scrapes the CSRF token and the
 * checkbox from the sign-in page, posts the form to /auth and reads the cookie from the jar.
 * jarWith builds a jar holding only a given cookie value so that the value can be replayed without
 * a session. Stored token rows are checked through the repository bean taken from the application
 * context.
 */
package com.torneno.security.auth.rememberme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.services.ServiceContextFactory;
import com.torneno.start.SecurityServer;
import com.torneno.suite.cfg.AdminSecurityConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.personalization.DirectoryService;
import com.torneno.suiteapi.personalization.UserProfile;

import java.io.File;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Remember-me through the started server, switched on in the home's conf/admin-security.properties:
 * the cookie signs in and rotates, an old token is theft, sign-out deletes the token, and a start
 * with remember-me switched off purges the tokens (last, as it restarts the server).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RememberMeSignInTest {
  /**
   * The captured group is the hidden CSRF field's value, which signIn sends back with the form.
   */
  private static final Pattern LOGIN_TOKEN = Pattern.compile("name=\"X-APPIAN-CSRF-TOKEN\" value=\"([^\"]+)\"");
  /**
   * Captures the name and value of the first checkbox on the page; signIn treats that checkbox as
   * the remember-me box.
   */
  private static final Pattern REMEMBER_ME_BOX = Pattern.compile("type=\"checkbox\" name=\"([^\"]+)\" value=\"([^\"]+)\"");
  private static final String COOKIE = AppianPersistentTokenBasedRememberMeServices.REMEMBER_ME_COOKIE_NAME;
  /**
   * Created in start and used by every sign-in; the form sends both values without URL encoding,
   * which works because they hold no reserved characters.
   */
  private static final String USER = "ruth";
  private static final String PASSWORD = "ruth-secret-1";

  private static File home;
  private static SecurityServer server;
  /**
   * The URL prefix with no trailing slash; startServer recomputes it because every start can pick
   * a different port.
   */
  private static String base;

  @BeforeClass
  public static void start() throws Exception {
    home = Files.createTempDirectory("security-home").toFile();
    // Set before the configuration file is written and before the server starts.
    System.setProperty("security.home", home.getAbsolutePath());
    // Fourteen days switches remember-me on; c_ later writes 0 to switch it off.
    setRememberMeDays(14);
    startServer();
    UserProfile ruth = new UserProfile();
    ruth.setUsername(USER);
    ruth.setPassword(PASSWORD);
    // The user is created only after the server is running, through the administrator's service
    // context.
    new DirectoryService(ServiceContextFactory.getAdministratorServiceContext()).createUser(ruth);
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
    // Replaces the configuration object that setRememberMeDays registered with a new one.
    ConfigurationFactory.setConfiguration(AdminSecurityConfiguration.class, new AdminSecurityConfiguration());
  }

  private static void setRememberMeDays(int days) throws Exception {
    File conf = new File(home, "conf");
    conf.mkdirs();
    // Overwrites the whole file each time; ISO-8859-1 is the encoding that java.util.Properties
    // reads from a byte stream.
    Files.write(new File(conf, "admin-security.properties").toPath(),
        ("rememberMeTokenExpiration=" + days + "\n").getBytes(StandardCharsets.ISO_8859_1));
    // Must follow the write so that the new configuration object is built after the file holds the
    // new value.
    ConfigurationFactory.setConfiguration(AdminSecurityConfiguration.class, new AdminSecurityConfiguration());
  }

  private static void startServer() throws Exception {
    // Port 0 lets the server pick a free port, which getPort then reports.
    server = SecurityServer.start(0);
    String path = server.getContextPath().equals("/") ? "" : server.getContextPath();
    base = "http://localhost:" + server.getPort() + path;
  }

  private static HttpClient browser(CookieManager jar) {
    // Following redirects makes each call return the final page, such as the login page after a
    // refused cookie; the jar collects cookies set on every hop.
    return HttpClient.newBuilder().cookieHandler(jar).followRedirects(HttpClient.Redirect.NORMAL).build();
  }

  /** A new cookie jar that holds only the given remember-me cookie value. */
  private static CookieManager jarWith(String rememberMe) throws Exception {
    CookieManager jar = new CookieManager();
    // Stores the cookie as though the server had set it for base/, with the context path as Path
    // so that it is sent to every page of the application.
    jar.put(URI.create(base + "/"), Collections.singletonMap("Set-Cookie",
        Collections.singletonList(COOKIE + "=" + rememberMe + "; Path=" + server.getContextPath())));
    return jar;
  }

  private static String cookie(CookieManager jar, String name) {
    // Returns the first cookie with that name, or null, which the tests use to check that a cookie
    // was cleared.
    return jar.getCookieStore().getCookies().stream().filter(c -> c.getName().equals(name))
        .map(HttpCookie::getValue).findFirst().orElse(null);
  }

  private static String rememberMeCookie(CookieManager jar) {
    return cookie(jar, COOKIE);
  }

  private static HttpResponse<String> get(HttpClient browser, String path) throws Exception {
    return browser.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
  }

  private static boolean signedIn(HttpResponse<String> page) {
    return page.body().contains("Signed in as <span id=\"user\">" + USER);
  }

  /** Signs in through the sign-in page's form, its remember-me box ticked or not; returns the remember-me cookie. */
  private static String signIn(CookieManager jar, boolean remember) throws Exception {
    HttpClient browser = browser(jar);
    String page = get(browser, "/").body();
    Matcher token = LOGIN_TOKEN.matcher(page);
    Matcher box = REMEMBER_ME_BOX.matcher(page);
    assertTrue(page, token.find() && box.find());
    // The box's field is added only when remember is true, just as a browser leaves out an
    // unticked box.
    String form = "username=" + USER + "&password=" + PASSWORD + (remember ? "&" + box.group(1) + "=" + box.group(2) : "")
        + "&X-APPIAN-CSRF-TOKEN=" + token.group(1);
    HttpResponse<String> home = browser.send(HttpRequest.newBuilder(URI.create(base + "/auth"))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    assertTrue(home.body(), signedIn(home));
    // Returns null when the server set no remember-me cookie.
    return rememberMeCookie(jar);
  }

  private static String signInRemembered(CookieManager jar) throws Exception {
    String cookie = signIn(jar, true);
    assertNotNull("ticking the remember-me box sets the cookie", cookie);
    return cookie;
  }

  private static AppianPersistentTokenRepository tokens() {
    return ApplicationContextHolder.getBean(AppianPersistentTokenRepository.class);
  }

  @Test
  public void a_cookieSignsInAndRotatesAndTheOldTokenIsTheft() throws Exception {
    assertNull("no cookie unless the box is ticked", signIn(new CookieManager(), false));
    String first = signInRemembered(new CookieManager());
    String series = new RememberMeCookie(first).getSeries();

    // The fresh jar has no session cookie, so a signed-in page can come only from the remember-me
    // cookie.
    CookieManager jar = jarWith(first);
    assertTrue(signedIn(get(browser(jar), "/")));
    // The jar now holds the cookie the server set while signing in, which replaced the replayed
    // one.
    String rotated = rememberMeCookie(jar);
    assertNotEquals(first, rotated);
    assertEquals(series, new RememberMeCookie(rotated).getSeries());

    // Right after the rotation the old token is a parallel request: sent to the same page again, token kept
    HttpResponse<String> retry = HttpClient.newBuilder().cookieHandler(jarWith(first)).build()
        .send(HttpRequest.newBuilder(URI.create(base + "/")).build(), HttpResponse.BodyHandlers.ofString());
    // This client does not follow redirects, so the 302 itself is checked; comparing only paths
    // ignores the host form used in Location.
    assertEquals(302, retry.statusCode());
    assertEquals(URI.create(base + "/").getPath(), URI.create(retry.headers().firstValue("Location").get()).getPath());
    assertNotNull(tokens().getTokenForSeries(series));

    // Later, the old token is theft: the token is deleted and neither cookie signs in
    new JdbcTemplate(ApplicationContextHolder.getBean(DataSource.class)).update(
        "update sec_remember_me_token set updated_ts = ?", new Timestamp(System.currentTimeMillis() - 60_000));
    // The update above sets every token's updated_ts 60,000 ms in the past, so this replay no
    // longer comes right after the rotation.
    CookieManager thief = jarWith(first);
    HttpResponse<String> stolen = get(browser(thief), "/");
    // A refused cookie ends on the login page once the redirects are followed.
    assertTrue(stolen.uri().getPath().endsWith("/portal/login.jsp"));
    assertNull(rememberMeCookie(thief));
    assertNull(tokens().getTokenForSeries(series));
    // The whole series is gone, so the rotated cookie, which has the same series, is refused as
    // well.
    assertTrue(get(browser(jarWith(rotated)), "/").uri().getPath().endsWith("/portal/login.jsp"));
  }

  @Test
  public void b_scsCookieComesBackAndSignOutDeletesTheToken() throws Exception {
    CookieManager jar = new CookieManager();
    String rememberMe = signInRemembered(jar);
    String scs = cookie(jar, RememberMeScsHandler.SCS_TOKEN_COOKIE);
    assertNotNull("the SCS key goes along in its own cookie", scs);
    // a cookie sign-in decrypts the SCS cookie (a cookie it cannot read fails the sign-in)
    CookieManager both = jarWith(rememberMe);
    both.put(URI.create(base + "/"), Collections.singletonMap("Set-Cookie", Collections.singletonList(
        RememberMeScsHandler.SCS_TOKEN_COOKIE + "=" + scs + "; Path=" + server.getContextPath())));
    // The jar holds both cookies but has no session, so this sign-in goes through the remember-me
    // path.
    assertTrue(signedIn(get(browser(both), "/")));

    String series = new RememberMeCookie(rememberMe).getSeries();
    get(browser(jar), "/logout");
    // Sign-out uses the original jar, which holds the session; afterwards the token row and both
    // cookies are gone.
    assertNull(tokens().getTokenForSeries(series));
    assertNull(rememberMeCookie(jar));
    assertNull(cookie(jar, RememberMeScsHandler.SCS_TOKEN_COOKIE));
  }

  @Test
  public void c_startWithRememberMeOffPurgesTheTokens() throws Exception {
    String series = new RememberMeCookie(signInRemembered(new CookieManager())).getSeries();
    // The server is stopped before the file is rewritten; startServer then sets a new port and
    // base.
    server.stop();
    setRememberMeDays(0);
    startServer();
    // The repository is looked up after the restart, so it belongs to the newly started server.
    assertNull(tokens().getTokenForSeries(series));
  }
}
