/*
 * Starts one embedded server for the whole class and drives it over HTTP with java.net.http
 * clients. Its temporary security home holds a settings file that allows one session per user and
 * requires Android app 2.0 or later. Browser clients keep cookies and follow redirects, so a
 * sign-in ends on whatever page the server redirects to. An appender on both audit loggers
 * collects each sign-in record into a shared list, and lastAudit reads the newest one right after
 * the request that caused it. Tests that sign in log out in finally blocks, because with a limit
 * of one session a leftover session would make the next sign-in fail.
 */
package com.torneno.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torneno.security.SecurityConstants;
import com.torneno.security.auth.AuthenticationEventLoggerListener;
import com.torneno.security.auth.LoginAttemptMetadata;
import com.torneno.security.auth.LoginEntryPoint;
import com.torneno.security.auth.LoginStatus;
import com.torneno.suite.cfg.AdminSecurityConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.io.File;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HTTP basic for web APIs, the CSRF check, the session limit (1 here), the mobile gate (Android app
 * 2.0 at least) and the sign-in audit, through the started server.
 */
public class WebAuthenticationTest {
  /**
   * Group 1 captures the value of the hidden CSRF input on the sign-in page; signIn must post it
   * back with the credentials.
   */
  private static final Pattern LOGIN_TOKEN = Pattern.compile("name=\"X-APPIAN-CSRF-TOKEN\" value=\"([^\"]+)\"");
  private static final String WEB_API = "/webapi/user.jsp";

  private static SecurityServer server;
  private static File settings;
  private static String base;
  /**
   * A copy-on-write list, because the appender may add to it from the server's request threads
   * while the test thread reads it.
   */
  private static final List<LoginAttemptMetadata> audit = new CopyOnWriteArrayList<>();
  private static final AppenderSkeleton auditAppender = new AppenderSkeleton() {
    @Override
    protected void append(LoggingEvent event) {
      // The cast assumes every event on the two audit loggers carries a LoginAttemptMetadata; any
      // other message type would throw here.
      audit.add((LoginAttemptMetadata) event.getMessage());
    }

    @Override
    public boolean requiresLayout() {
      // No layout is needed, since the message object itself is stored rather than formatted text.
      return false;
    }

    @Override
    public void close() {
    }
  };

  @BeforeClass
  public static void start() throws Exception {
    // The settings file and the security.home property are in place before the configuration is
    // registered and the server is started.
    File home = Files.createTempDirectory("security-home").toFile();
    new File(home, "conf").mkdirs();
    settings = new File(home, "conf/admin-security.properties");
    Files.writeString(settings.toPath(),
        "maxConcurrentSessions=1\nmobile.android.minVersion=2.0\n");
    System.setProperty("security.home", home.getPath());
    ConfigurationFactory.setConfiguration(AdminSecurityConfiguration.class, new AdminSecurityConfiguration());
    // Both audit loggers feed the same list, so portal sign-ins and web API calls land in one
    // sequence.
    AuthenticationEventLoggerListener.LOGIN_AUDIT_LOG.addAppender(auditAppender);
    AuthenticationEventLoggerListener.LOGIN_AUDIT_WEB_API_LOG.addAppender(auditAppender);
    server = SecurityServer.start(0);
    // The base URL uses the port the server reports, not the 0 passed to start.
    base = "http://localhost:" + server.getPort() + server.getContextPath();
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
    // The appenders are removed only after the server has stopped, so audit rows from the last
    // requests still reach the list.
    AuthenticationEventLoggerListener.LOGIN_AUDIT_LOG.removeAppender(auditAppender);
    AuthenticationEventLoggerListener.LOGIN_AUDIT_WEB_API_LOG.removeAppender(auditAppender);
    // back to the shipped settings for the tests that run after
    settings.delete();
  }

  /**
   * Each CookieManager acts as one browser session. NORMAL follows every redirect except HTTPS to
   * HTTP, so a response's uri() is the page it finally lands on.
   */
  private static HttpClient browser(CookieManager cookies) {
    return HttpClient.newBuilder().cookieHandler(cookies).followRedirects(HttpClient.Redirect.NORMAL).build();
  }

  private static HttpResponse<String> send(HttpClient client, HttpRequest.Builder request) throws Exception {
    return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  private static HttpRequest.Builder request(String path) {
    return HttpRequest.newBuilder(URI.create(base + path));
  }

  /**
   * The credentials are sent as Base64 of UTF-8 "name:password"; for example, "u:p" gives "Basic
   * dTpw".
   */
  private static HttpRequest.Builder basic(String path, String password) {
    String credentials = SecurityConstants.ADMIN_USERNAME + ":" + password;
    return request(path).header("Authorization",
        "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
  }

  private static HttpResponse<String> signIn(HttpClient browser) throws Exception {
    return signIn(browser, "/");
  }

  /** Opens the page, signs in on the sign-in page that it leads to, and follows the redirects. */
  private static HttpResponse<String> signIn(HttpClient browser, String page) throws Exception {
    // Fetching the page redirects an anonymous browser to the sign-in page, whose body must
    // contain the token or the assertion fails.
    Matcher token = LOGIN_TOKEN.matcher(send(browser, request(page)).body());
    assertTrue(token.find());
    String form = "username=" + SecurityConstants.ADMIN_USERNAME + "&password=" + SecurityConstants.ADMIN_DEFAULT_PASSWORD
        + "&X-APPIAN-CSRF-TOKEN=" + token.group(1);
    // The returned response is the page reached after following the redirects from /auth, so
    // callers check its body or uri.
    return send(browser, request("/auth").header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(form)));
  }

  private static LoginAttemptMetadata lastAudit() {
    // Throws IndexOutOfBoundsException if nothing has been audited yet; otherwise it returns the
    // most recent entry.
    return audit.get(audit.size() - 1);
  }

  @Test
  public void webApiBasicCredentials() throws Exception {
    HttpClient client = HttpClient.newHttpClient();
    HttpResponse<String> right = send(client, basic(WEB_API, SecurityConstants.ADMIN_DEFAULT_PASSWORD));
    assertEquals(200, right.statusCode());
    assertEquals("{\"username\":\"" + SecurityConstants.ADMIN_USERNAME + "\"}", right.body().trim());
    assertEquals(LoginStatus.SUCCESS, lastAudit().getLoginStatus());
    assertEquals(LoginEntryPoint.WEB_API, lastAudit().getDetails().getEntryPoint());

    // The same client with a wrong password must yield 401, a JSON error body and a FAILURE audit
    // row.
    HttpResponse<String> wrong = send(client, basic(WEB_API, "wrong"));
    assertEquals(401, wrong.statusCode());
    assertTrue(wrong.headers().firstValue("Content-Type").get().startsWith("application/json"));
    assertTrue(wrong.body(), wrong.body().contains("\"title\":\"WEB_API_BAD_CREDENTIALS_ERROR\""));
    assertEquals(LoginStatus.FAILURE, lastAudit().getLoginStatus());
    // no browser prompt for web API paths; other pages get the Basic challenge
    assertFalse(wrong.headers().firstValue("WWW-Authenticate").isPresent());
    // A non-API path with the same bad credentials also gets 401, but this time with the Basic
    // challenge header.
    HttpResponse<String> wrongPage = send(client, basic("/", "wrong"));
    assertEquals(401, wrongPage.statusCode());
    assertTrue(wrongPage.body().contains("WEB_API_BAD_CREDENTIALS_ERROR"));
    assertEquals("Basic realm=\"Security\"", wrongPage.headers().firstValue("WWW-Authenticate").get());

    // A request with no Authorization header at all gets a different error title than one with bad
    // credentials.
    HttpResponse<String> none = send(client, request(WEB_API));
    assertEquals(401, none.statusCode());
    assertTrue(none.body().contains("WEB_API_AUTHENTICATION_ERROR"));
  }

  @Test
  public void signInGoesBackToTheSavedPageWithItsQueryAsSent() throws Exception {
    HttpClient browser = browser(new CookieManager());
    try {
      // The encoded %26 must survive the round trip, so q stays the single value "a&b" and is not
      // split into two parameters.
      String page = signIn(browser, "/tempo/index.jsp?q=a%26b").uri().toString();
      assertTrue(page, page.endsWith("/tempo/?q=a%26b"));
    } finally {
      // Logging out frees the single allowed session for the other tests.
      send(browser, request("/logout"));
    }
  }

  @Test
  public void signedInPostNeedsTheCsrfToken() throws Exception {
    CookieManager cookies = new CookieManager();
    HttpClient browser = browser(cookies);
    assertTrue(signIn(browser).body().contains("Signed in as"));
    try {
      assertEquals(LoginStatus.SUCCESS, lastAudit().getLoginStatus());
      assertEquals(LoginEntryPoint.PORTAL, lastAudit().getDetails().getEntryPoint());
      HttpRequest.BodyPublisher body = HttpRequest.BodyPublishers.ofString("a=1");
      // Even with a valid session cookie, a POST without the CSRF token is refused with 401.
      assertEquals(401, send(browser, request("/index.jsp").POST(body)).statusCode());
      // The token is read from the __appianCsrfToken cookie set at sign-in and sent back in the
      // header; get() fails if the cookie is absent.
      String token = cookies.getCookieStore().getCookies().stream()
          .filter(c -> c.getName().equals("__appianCsrfToken")).map(HttpCookie::getValue).findFirst().get();
      HttpResponse<String> withToken = send(browser, request("/index.jsp").header("X-APPIAN-CSRF-TOKEN", token).POST(body));
      assertEquals(200, withToken.statusCode());
      assertTrue(withToken.body().contains("Signed in as"));
    } finally {
      send(browser, request("/logout"));
    }
  }

  @Test
  public void secondSessionOfTheUserIsRefused() throws Exception {
    HttpClient first = browser(new CookieManager());
    assertTrue(signIn(first).body().contains("Signed in as"));
    try {
      // A fresh cookie store is a second session for the same user, so the sign-in is sent back to
      // the sign-in page with the limit message.
      HttpResponse<String> second = signIn(browser(new CookieManager()));
      assertTrue(second.uri().getPath().endsWith("/portal/login.jsp"));
      assertTrue(second.body(), second.body().contains("You have reached the maximum number of sessions."));
      assertEquals(LoginStatus.SESSION_LIMIT, lastAudit().getLoginStatus());
      // a basic web API call is no second session: it answers, and its response's cookies open no page
      CookieManager webApiCookies = new CookieManager();
      // The web API client gets its own cookie store so that any cookies it receives can be tested
      // in isolation by the next request.
      assertEquals(200, send(browser(webApiCookies), basic(WEB_API, SecurityConstants.ADMIN_DEFAULT_PASSWORD)).statusCode());
      assertTrue(send(browser(webApiCookies), request("/")).uri().getPath().endsWith("/portal/login.jsp"));
    } finally {
      send(first, request("/logout"));
    }
    // the ended session no longer counts
    HttpClient third = browser(new CookieManager());
    // The third sign-in succeeds only because the first session was logged out in the finally
    // block.
    assertTrue(signIn(third).body().contains("Signed in as"));
    send(third, request("/logout"));
  }

  /** The container filter's init() gave it the token service: an unknown series is logged as such. */
  @Test
  public void requestsWithARememberMeCookieAreLogged() throws Exception {
    List<LoggingEvent> rows = new CopyOnWriteArrayList<>();
    AppenderSkeleton appender = new AppenderSkeleton() {
      @Override
      protected void append(LoggingEvent event) {
        rows.add(event);
      }

      @Override
      public boolean requiresLayout() {
        return false;
      }

      @Override
      public void close() {
      }
    };
    // The remember-me rows are read from this logger, separate from the sign-in audit list.
    Logger log = Logger.getLogger("com.appian.remember_me");
    log.addAppender(appender);
    try {
      // The cookie is Base64 of "series:token", with a series that the token service does not
      // know.
      String cookie = Base64.getEncoder().encodeToString("unknown-series:token".getBytes(StandardCharsets.UTF_8));
      send(HttpClient.newHttpClient(), request("/portal/login.jsp").header("Cookie", "SPRING_SECURITY_REMEMBER_ME_COOKIE=" + cookie));
      // Polls up to 50 times 20 ms, about one second, and stops as soon as a row appears.
      for (int i = 0; i < 50 && rows.isEmpty(); i++) {
        Thread.sleep(20); // the row is written once the request has left the filter
      }
    } finally {
      log.removeAppender(appender);
    }
    assertEquals(1, rows.size());
    // Each row is a list: index 2 holds the series from the cookie, and index 3 holds the request
    // URL.
    List<?> row = (List<?>) rows.get(0).getMessage();
    assertTrue(row.toString(), row.get(3).toString().endsWith("/portal/login.jsp"));
    assertEquals("unknown-series", row.get(2));
    assertEquals("false", row.get(5));
  }

  @Test
  public void oldMobileAppIsRefused() throws Exception {
    HttpClient client = HttpClient.newHttpClient();
    // The app version in the User-Agent, 1.5, is below the configured 2.0 minimum, so the request
    // gets 409; 2.1 passes with 200.
    HttpResponse<String> old = send(client, request("/portal/login.jsp").header("User-Agent", "AppianAndroid/1.5 (Pixel, 13; en)"));
    assertEquals(409, old.statusCode());
    assertTrue(old.body().contains("WEB_API_MOBILE_NEWER_CLIENT_VERSION_REQUIRED"));
    HttpResponse<String> recent = send(client, request("/portal/login.jsp").header("User-Agent", "AppianAndroid/2.1 (Pixel, 13; en)"));
    assertEquals(200, recent.statusCode());
  }
}
