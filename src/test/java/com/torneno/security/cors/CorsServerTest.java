/*
 * Starts one SecurityServer for the whole class on a free port and drives it over HTTP with
 * java.net.http clients. The home directory's embedded.properties allows one origin. The tests
 * check preflight and plain CORS headers, that a signed-in session shows up in the /cors script,
 * that /cors/refresh replaces the cached configuration object, and that the origins writer swaps
 * the allowed list at runtime. The server and base URL are static and shared, so the writer test
 * puts the original origin back in a finally block, keeping the other tests independent of run
 * order.
 */
package com.torneno.security.cors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.example.CallFunction;
import com.torneno.security.SecurityConstants;
import com.torneno.start.SecurityServer;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.EmbeddedInterfaceConfiguration;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Through the started server, with allowed.example.com as the allowed origin: CORS headers,
 * the embedded session script, the cache refresh and the origins writer.
 */
public class CorsServerTest {
  /**
   * Captures the CSRF token from the login page's hidden input; group 1 is the token value.
   */
  private static final Pattern LOGIN_TOKEN = Pattern.compile("name=\"X-APPIAN-CSRF-TOKEN\" value=\"([^\"]+)\"");
  private static final String ALLOWED = "http://allowed.example.com";
  /**
   * The function name in the "writer:" plus class name form that CallFunction takes.
   */
  private static final String WRITER = "writer:" + UpdateCorsOriginsWriter.class.getName();

  private static SecurityServer server;
  private static String base;

  @BeforeClass
  public static void start() throws Exception {
    Path home = Files.createTempDirectory("security-home");
    Files.createDirectories(home.resolve("conf"));
    Files.writeString(home.resolve("conf/embedded.properties"), "allowedOrigins=allowed.example.com\n");
    System.setProperty("security.home", home.toString());
    // Port 0 lets the server choose a free port; getPort returns the one actually bound.
    server = SecurityServer.start(0);
    // A root context path "/" becomes "", so base + "/auth" has no double slash.
    String path = server.getContextPath().equals("/") ? "" : server.getContextPath();
    base = "http://localhost:" + server.getPort() + path;
    // settings read under another test's home are dropped
    send(HttpClient.newHttpClient(), HttpRequest.newBuilder(URI.create(base + "/cors/refresh")));
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  /**
   * Returns the body as a String; it throws on I/O failure, not on an HTTP error status.
   */
  private static HttpResponse<String> send(HttpClient client, HttpRequest.Builder request) throws Exception {
    return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * Each call uses a new client without cookies, so the request is anonymous.
   */
  private static HttpResponse<String> fromOrigin(String origin) throws Exception {
    return send(HttpClient.newHttpClient(), HttpRequest.newBuilder(URI.create(base + "/portal/login.jsp")).header("Origin", origin));
  }

  /**
   * Returns null when the header is absent, which is how a refused origin shows up.
   */
  private static String allowOrigin(HttpResponse<?> response) {
    return response.headers().firstValue("Access-Control-Allow-Origin").orElse(null);
  }

  @Test
  public void allowedOriginGetsCorsHeadersAndAnotherDoesNot() throws Exception {
    // A preflight must come back 200 with the exact origin echoed, a max age of 3600 seconds and
    // credentials allowed.
    HttpResponse<String> preflight = send(HttpClient.newHttpClient(), HttpRequest.newBuilder(URI.create(base + "/auth"))
        .method("OPTIONS", HttpRequest.BodyPublishers.noBody())
        .header("Origin", ALLOWED).header("Access-Control-Request-Method", "POST"));
    assertEquals(200, preflight.statusCode());
    assertEquals(ALLOWED, allowOrigin(preflight));
    assertEquals("3600", preflight.headers().firstValue("Access-Control-Max-Age").orElse(null));
    assertEquals("true", preflight.headers().firstValue("Access-Control-Allow-Credentials").orElse(null));

    HttpResponse<String> allowed = fromOrigin(ALLOWED);
    assertEquals(200, allowed.statusCode());
    assertEquals(ALLOWED, allowOrigin(allowed));

    // An origin that is not listed gets 401 and no allow-origin header.
    HttpResponse<String> other = fromOrigin("http://evil.example.com");
    assertEquals(401, other.statusCode());
    assertEquals(null, allowOrigin(other));
  }

  @Test
  public void corsScriptCarriesTheSignedInUsersSession() throws Exception {
    // The CookieManager keeps the session cookie across the requests, and following redirects lets
    // the login POST finish.
    HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager())
        .followRedirects(HttpClient.Redirect.NORMAL).build();
    HttpResponse<String> anonymous = send(browser, HttpRequest.newBuilder(URI.create(base + "/cors")).header("Origin", ALLOWED));
    assertTrue(anonymous.body(), anonymous.body().contains("\"authed\": false"));
    // Fetching the root page in the same cookie session yields the login form's CSRF token, which
    // the form post below must send back.
    Matcher token = LOGIN_TOKEN.matcher(send(browser, HttpRequest.newBuilder(URI.create(base + "/"))).body());
    assertTrue(token.find());
    String form = "username=" + URLEncoder.encode(SecurityConstants.ADMIN_USERNAME, StandardCharsets.UTF_8)
        + "&password=" + URLEncoder.encode(SecurityConstants.ADMIN_DEFAULT_PASSWORD, StandardCharsets.UTF_8)
        + "&X-APPIAN-CSRF-TOKEN=" + token.group(1);
    send(browser, HttpRequest.newBuilder(URI.create(base + "/auth"))
        .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)));

    // The same client now sends the signed-in session cookie. The script names the user and
    // carries a CSRF token field and a case for the allowed host, and the token also comes back as
    // a response header.
    HttpResponse<String> script = send(browser, HttpRequest.newBuilder(URI.create(base + "/cors")).header("Origin", ALLOWED));
    assertEquals(200, script.statusCode());
    assertEquals(ALLOWED, allowOrigin(script));
    String body = script.body();
    assertTrue(body, body.contains("\"username\": \"" + SecurityConstants.ADMIN_USERNAME + "\""));
    assertTrue(body, body.contains("\"__appianCsrfToken\": \""));
    assertTrue(body, body.contains("case 'allowed.example.com':"));
    assertTrue(script.headers().firstValue("__appianCsrfToken").isPresent());
  }

  @Test
  public void refreshClearsTheConfigurationCache() throws Exception {
    // The server runs in this JVM, so the configuration cache can be inspected directly.
    // assertNotSame compares identity, proving the refresh made the next lookup build a new
    // object.
    Object before = ConfigurationFactory.getConfiguration(EmbeddedInterfaceConfiguration.class);
    assertEquals(200, send(HttpClient.newHttpClient(), HttpRequest.newBuilder(URI.create(base + "/cors/refresh"))).statusCode());
    assertNotSame(before, ConfigurationFactory.getConfiguration(EmbeddedInterfaceConfiguration.class));
  }

  @Test
  public void writerReplacesTheOriginList() throws Exception {
    try {
      // The writer takes a JSON array of host names without a scheme, while the header echoes the
      // full origin. After the swap, the old origin gets 401.
      CallFunction.call(ApplicationContextHolder.getApplicationContext(), WRITER, "[\"new.example.com\"]");
      assertEquals("http://new.example.com", allowOrigin(fromOrigin("http://new.example.com")));
      assertEquals(401, fromOrigin(ALLOWED).statusCode());
    } finally {
      // Runs even if an assertion above fails, so the shared server always gets its original list
      // back; the last assertion confirms that it did.
      CallFunction.call(ApplicationContextHolder.getApplicationContext(), WRITER, "[\"allowed.example.com\"]");
    }
    assertFalse(fromOrigin(ALLOWED).statusCode() == 401);
  }
}
