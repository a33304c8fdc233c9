/*
 * Starts SecurityServer on a temporary home and drives it with a java.net.http client that keeps
 * cookies and follows redirects. signIn() loads the home page, which leads a new visitor to the
 * sign-in form. It takes the CSRF token from that form and posts the username, password and token
 * to /auth. The tests then inspect the page the redirects end on. Both tests share one server, but
 * each builds its own browser, so sessions do not carry over.
 */
package com.torneno.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torneno.security.SecurityConstants;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Signs in and out through the started server: the first administrator with the right password, a
 * wrong password, and sign-out.
 */
public class SecurityServerTest {
  private static final Pattern LOGIN_TOKEN = Pattern.compile("name=\"X-APPIAN-CSRF-TOKEN\" value=\"([^\"]+)\"");

  private static SecurityServer server;
  private static String base;

  @BeforeClass
  public static void start() throws Exception {
    System.setProperty("security.home", Files.createTempDirectory("security-home").toString());
    server = SecurityServer.start(0);
    // A root context path becomes an empty string, so base + "/auth" never has a double slash. For
    // example, "/" gives no suffix, and any other path is kept as it is.
    String path = server.getContextPath().equals("/") ? "" : server.getContextPath();
    base = "http://localhost:" + server.getPort() + path;
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  private static HttpClient browser() {
    // NORMAL follows redirects except from HTTPS to HTTP, so each response is the final page.
    return HttpClient.newBuilder().cookieHandler(new CookieManager())
        .followRedirects(HttpClient.Redirect.NORMAL).build();
  }

  private static HttpResponse<String> get(HttpClient browser, String path) throws Exception {
    return browser.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
  }

  private static HttpResponse<String> signIn(HttpClient browser, String password) throws Exception {
    // The session cookie set here is what the token belongs to when the form is posted.
    Matcher token = LOGIN_TOKEN.matcher(get(browser, "/").body());
    assertTrue("the home page sends a new visitor to the sign-in form", token.find());
    // The username and password are URL-encoded; the token is added exactly as captured.
    String form = "username=" + URLEncoder.encode(SecurityConstants.ADMIN_USERNAME, StandardCharsets.UTF_8)
        + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8)
        + "&X-APPIAN-CSRF-TOKEN=" + token.group(1);
    return browser.send(HttpRequest.newBuilder(URI.create(base + "/auth"))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
  }

  @Test
  public void rightPasswordLandsOnHomeAndSignOutEndsTheSession() throws Exception {
    HttpClient browser = browser();
    HttpResponse<String> home = signIn(browser, SecurityConstants.ADMIN_DEFAULT_PASSWORD);
    assertEquals(200, home.statusCode());
    assertTrue(home.body(), home.body().contains("Signed in as <span id=\"user\">" + SecurityConstants.ADMIN_USERNAME));
    // The session persists, so a second home page request still shows the signed-in user.
    assertTrue(get(browser, "/").body().contains("Signed in as"));

    get(browser, "/logout");
    // After /logout, the home page redirects to the login form again, and the token field shows it
    // is a new sign-in form.
    HttpResponse<String> after = get(browser, "/");
    assertTrue(after.uri().getPath().endsWith("/portal/login.jsp"));
    assertTrue(after.body().contains("X-APPIAN-CSRF-TOKEN"));
  }

  @Test
  public void wrongPasswordReturnsToSignInWithTheMessage() throws Exception {
    HttpResponse<String> page = signIn(browser(), "not-the-password");
    // A wrong password ends back on the login page with the error message in its body.
    assertTrue(page.uri().getPath().endsWith("/portal/login.jsp"));
    assertTrue(page.body(), page.body().contains("The username or password is not correct."));
  }
}
