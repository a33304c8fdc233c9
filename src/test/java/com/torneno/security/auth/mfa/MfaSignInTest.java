/*
 * Drives the e-mailed code step of sign-in over HTTP against one server started for the whole
 * class on a temporary home. Setup creates a group under a random UUID and makes it the MFA group,
 * so only users that member adds to it are sent to the code page. Each test uses a client that
 * keeps cookies and follows redirects. Codes are read back from the mail files the server writes
 * under the data directory, and each code post first fetches the code page for a fresh form token.
 * One test reaches into the server's HTTP session to age the stored code, and the group selection
 * is cleared before the server stops.
 */
package com.torneno.security.auth.mfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.config.ConfigurationLoader;
import com.torneno.security.SecurityConstants;
import com.torneno.security.user.service.GroupService;
import com.torneno.services.ServiceContextFactory;
import com.torneno.start.SecurityServer;
import com.torneno.suite.cfg.AdminSecurityConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.personalization.DirectoryService;
import com.torneno.suiteapi.personalization.UserProfile;

import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.WebApplicationContext;

/**
 * The e-mailed code step of the sign-in, through the started server, with an MFA group set.
 */
public class MfaSignInTest {
  /**
   * Captures the value of the hidden form-token field; every form post here must echo it, so each
   * post is preceded by a GET of the page that carries the form.
   */
  private static final Pattern LOGIN_TOKEN = Pattern.compile("name=\"X-APPIAN-CSRF-TOKEN\" value=\"([^\"]+)\"");
  /**
   * A six-digit code standing alone between a closing and an opening tag in the mail body; group 1
   * is the digits without the brackets.
   */
  private static final Pattern CODE = Pattern.compile(">(\\d{6})<");
  /**
   * The code page path with a leading slash, so it can be appended to base and compared against
   * the end of a redirected URI.
   */
  private static final String CODE_PAGE = "/" + MfaCommon.MFA_VERIFICATION_CODE_PATH;

  private static SecurityServer server;
  private static String base;
  private static Long mfaGroupId;

  @BeforeClass
  public static void start() throws Exception {
    // Points the server at an empty temporary home, so mail files and stored users start empty on
    // each run.
    System.setProperty("security.home", Files.createTempDirectory("security-home").toString());
    server = SecurityServer.start(0);
    // A root context path becomes the empty string so that base plus "/auth" does not produce a
    // double slash.
    String path = server.getContextPath().equals("/") ? "" : server.getContextPath();
    // base is built from the port the server reports, because start is given 0 rather than a fixed
    // port.
    base = "http://localhost:" + server.getPort() + path;
    String mfaGroupUuid = UUID.randomUUID().toString();
    // A random UUID gives a fresh group on each run; ensureGroupsExist returns a map keyed by
    // UUID, from which the numeric id needed by addMemberUser is taken.
    mfaGroupId = ApplicationContextHolder.getBean(GroupService.class).ensureGroupsExist(mfaGroupUuid).get(mfaGroupUuid).getId();
    // Selecting this group's UUID is what sends its members through the code step; the
    // administrator is never added, which nonMemberSignsInWithoutACode relies on.
    ConfigurationFactory.getConfiguration(AdminSecurityConfiguration.class).setProperty(
        AdminSecurityConfiguration.SecurityProperty.MfaGroupSelection.getKey(), mfaGroupUuid);
  }

  @AfterClass
  public static void stop() throws Exception {
    // Cleared before stopping so the MFA selection does not stay set on the shared configuration
    // after this class.
    ConfigurationFactory.getConfiguration(AdminSecurityConfiguration.class).setProperty(
        AdminSecurityConfiguration.SecurityProperty.MfaGroupSelection.getKey(), null);
    server.stop();
  }

  /**
   * Creates a user whose password is "secret-" followed by the username, which is the form the
   * tests pass to signIn. The address is built from the username because mailedCodes matches on
   * it. The user then joins the MFA group. Users outlive each test while the server runs, so every
   * test passes a different username.
   */
  private static void member(String username) throws Exception {
    DirectoryService admin = new DirectoryService(ServiceContextFactory.getAdministratorServiceContext());
    UserProfile profile = new UserProfile();
    profile.setUsername(username);
    profile.setPassword("secret-" + username);
    profile.setEmail(username + "@example.com");
    admin.createUser(profile);
    admin.addMemberUser(username, mfaGroupId);
  }

  private static HttpResponse<String> get(HttpClient browser, String path) throws Exception {
    // Plain GET; the client's cookie handler sends the session cookie and the client follows any
    // redirects, so the response is the final page.
    return browser.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
  }

  private static HttpResponse<String> post(HttpClient browser, String path, String form) throws Exception {
    return browser.send(HttpRequest.newBuilder(URI.create(base + path))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
  }

  private static HttpResponse<String> signIn(HttpClient browser, String username, String password) throws Exception {
    // The form token is scraped from whatever "/" ends on after redirects, which must be a page
    // with the sign-in form.
    Matcher token = LOGIN_TOKEN.matcher(get(browser, "/").body());
    assertTrue(token.find());
    // Username and password are URL-encoded; the token is appended as scraped.
    return post(browser, "/auth", "username=" + URLEncoder.encode(username, StandardCharsets.UTF_8)
        + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8) + "&X-APPIAN-CSRF-TOKEN=" + token.group(1));
  }

  private static HttpResponse<String> enterCode(HttpClient browser, String code) throws Exception {
    // The code page is fetched again for each attempt so the post carries the token the page
    // currently shows.
    Matcher token = LOGIN_TOKEN.matcher(get(browser, CODE_PAGE).body());
    assertTrue(token.find());
    // The code is sent unencoded, which works because callers pass only digits.
    return post(browser, CODE_PAGE, "verificationCode=" + code + "&X-APPIAN-CSRF-TOKEN=" + token.group(1));
  }

  /** The codes mailed to the user, oldest first. */
  private static List<String> mailedCodes(String username) throws Exception {
    List<String> codes = new ArrayList<>();
    // listFiles returns null when the mail directory does not exist yet, for example before any
    // mail is sent; that case yields an empty list rather than failing.
    File[] mails = new File(ConfigurationLoader.getDataDirectory(), "mail").listFiles();
    if (mails == null) {
      return codes;
    }
    Arrays.sort(mails); // named <millis>-<uuid>.eml
    for (File mail : mails) {
      try (InputStream in = Files.newInputStream(mail.toPath())) {
        MimeMessage message = new MimeMessage(null, in);
        // Only the first recipient of each mail is compared, so a mail counts for a user only when
        // that user's address is listed first.
        if (message.getAllRecipients()[0].toString().equals(username + "@example.com")) {
          Matcher code = CODE.matcher((String) message.getContent());
          // Any mail to this user without a six-digit code fails the test here, not just the
          // caller's later assertion.
          assertTrue(code.find());
          codes.add(code.group(1));
        }
      }
    }
    return codes;
  }

  private static HttpClient browser(CookieManager cookies) {
    // The shared CookieManager keeps the session cookie between calls; NORMAL redirects are
    // followed except from https to http.
    return HttpClient.newBuilder().cookieHandler(cookies).followRedirects(HttpClient.Redirect.NORMAL).build();
  }

  private static void assertOnCodePage(HttpResponse<String> page) {
    assertEquals(200, page.statusCode());
    // Checks the URI the client ended on after redirects, so a response from any other page fails
    // even with status 200; the path is the failure message.
    assertTrue(page.uri().getPath(), page.uri().getPath().endsWith(CODE_PAGE));
    assertTrue(page.body(), page.body().contains("<h1>Verification code</h1>"));
  }

  @Test
  public void memberEntersTheMailedCodeAfterAWrongOne() throws Exception {
    member("bob");
    HttpClient browser = browser(new CookieManager());
    assertOnCodePage(signIn(browser, "bob", "secret-bob"));
    List<String> codes = mailedCodes("bob");
    // Exactly one mail after sign-in: the code is sent once when the code page is reached, and no
    // earlier mail reached this address.
    assertEquals(1, codes.size());
    // Going back to "/" before entering a code still lands on the code page, so the first factor
    // alone does not sign the user in.
    assertOnCodePage(get(browser, "/"));

    // Adds one modulo a million and pads to six digits, so the wrong code always differs from the
    // mailed one: "123456" becomes "123457" and "999999" becomes "000000".
    String wrong = String.format("%06d", (Integer.parseInt(codes.get(0)) + 1) % 1_000_000);
    HttpResponse<String> refused = enterCode(browser, wrong);
    assertOnCodePage(refused);
    assertTrue(refused.body().contains("The code is not correct or has expired."));
    // The attempt counter on the page reads 1 after one refused code.
    assertTrue(refused.body().contains("<span id=\"attempts\">1</span>"));

    // The mailed code is still accepted after a wrong one, because one failure does not void the
    // stored code.
    HttpResponse<String> home = enterCode(browser, codes.get(0));
    assertTrue(home.body(), home.body().contains("Signed in as <span id=\"user\">bob"));
    assertTrue(get(browser, "/").body().contains("Signed in as"));
    // The audit logger must have an appender named mfaAudit; if it is absent, getAppender returns
    // null and the chained getLayout call fails the test.
    assertTrue(Logger.getLogger(MfaVerificationCodeAuditLog.MFA_VERIFICATION_CODE_AUDIT_LOG_NAME)
        .getAppender("mfaAudit").getLayout() instanceof MfaVerificationCodeAuditLog.Layout);
  }

  @Test
  public void expiredCodeIsRefused() throws Exception {
    member("carol");
    CookieManager cookies = new CookieManager();
    HttpClient browser = browser(cookies);
    assertOnCodePage(signIn(browser, "carol", "secret-carol"));

    // Let the stored code's time run out
    String sessionId = cookies.getCookieStore().getCookies().stream()
        .filter(c -> c.getName().equals("JSESSIONID")).map(HttpCookie::getValue).findFirst().get();
    // The Spring context is a web context here, and its servlet context leads back to the Jetty
    // handler that owns the sessions.
    WebApplicationContext spring = (WebApplicationContext) ApplicationContextHolder.getApplicationContext();
    ServletContextHandler handler = (ServletContextHandler) ContextHandler.getContextHandler(spring.getServletContext());
    // The session id manager turns the cookie value into the id the session handler looks the
    // session up by.
    HttpSession session = handler.getSessionHandler().getSession(handler.getSessionHandler().getSessionIdManager().getId(sessionId));
    MfaVerificationCodeObject code = (MfaVerificationCodeObject) session.getAttribute(
        MfaVerificationCodePersistenceSessionImpl.MFA_VERIFICATION_CODE_OBJ_SESSION_KEY);
    // Stores a copy that keeps the hash but whose time is one millisecond in the past, so the next
    // check sees the right code with its time already over.
    session.setAttribute(MfaVerificationCodePersistenceSessionImpl.MFA_VERIFICATION_CODE_OBJ_SESSION_KEY,
        new MfaVerificationCodeObject(code.getHashedVerificationCode(), System.currentTimeMillis() - 1));

    // The code entered is the one actually mailed, so the refusal can only come from the aged
    // time.
    HttpResponse<String> refused = enterCode(browser, mailedCodes("carol").get(0));
    assertOnCodePage(refused);
    assertTrue(refused.body().contains("The code is not correct or has expired."));
  }

  @Test
  public void sixthSendWithinTheWindowIsRefused() throws Exception {
    member("dave");
    HttpClient browser = browser(new CookieManager());
    assertOnCodePage(signIn(browser, "dave", "secret-dave"));
    // Sign-in sent the first code and these four resends bring the total to five; none of these
    // pages shows the message element.
    for (int i = 0; i < 4; i++) {
      assertFalse(get(browser, "/" + MfaCommon.MFA_RESEND_CODE_PATH).body().contains("id=\"message\""));
    }
    List<String> codes = mailedCodes("dave");
    assertEquals(5, codes.size());

    HttpResponse<String> sixth = get(browser, "/" + MfaCommon.MFA_RESEND_CODE_PATH);
    // The sixth send is refused with a message, and the count of mail files stays at five.
    assertTrue(sixth.body(), sixth.body().contains("Too many codes were requested."));
    assertEquals(5, mailedCodes("dave").size());
    // The last code sent is the one that counts
    assertTrue(enterCode(browser, codes.get(4)).body().contains("Signed in as <span id=\"user\">dave"));
  }

  @Test
  public void nonMemberSignsInWithoutACode() throws Exception {
    // The administrator is not in the random MFA group, so signing in lands straight on the home
    // page.
    HttpResponse<String> home = signIn(browser(new CookieManager()), SecurityConstants.ADMIN_USERNAME,
        SecurityConstants.ADMIN_DEFAULT_PASSWORD);
    assertTrue(home.body(), home.body().contains("Signed in as <span id=\"user\">" + SecurityConstants.ADMIN_USERNAME));
    // No mail is written to the administrator's address, since mailedCodes returns an empty list.
    assertTrue(mailedCodes(SecurityConstants.ADMIN_USERNAME).isEmpty());
  }
}
