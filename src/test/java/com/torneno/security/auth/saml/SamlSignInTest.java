package com.torneno.security.auth.saml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torneno.common.config.AdminServicesProvider;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.logging.CsvLayout;
import com.torneno.security.SecurityConstants;
import com.torneno.security.auth.AuthenticationEventLoggerListener;
import com.torneno.start.SecurityServer;
import com.torneno.stubs.saml.SamlIdpStandIn;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.SamlConfiguration;
import com.torneno.suite.cfg.SamlConfiguration.SamlProperty;
import com.torneno.suite.cfg.adminconsole.AdministeredConfiguration;
import com.torneno.suiteapi.personalization.UserProfile;

import java.io.File;
import java.io.StringWriter;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SAML sign-in and single logout through the started server and the stand-in identity provider.
 */
public class SamlSignInTest {
  /**
   * Same capture as in the administration test: the form's action and the value of the last
   * SAMLResponse field.
   */
  private static final Pattern POST_FORM = Pattern.compile(
      "action=\"([^\"]+)\".*name=\"SAMLResponse\" value=\"([^\"]+)\"", Pattern.DOTALL);

  private static SamlIdpStandIn idp;
  private static SecurityServer server;
  private static String base;

  @BeforeClass
  public static void start() throws Exception {
    File home = Files.createTempDirectory("security-home").toFile();
    System.setProperty("security.home", home.getPath());
    int port;
    // The port must be known before start because suite.properties names it.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    idp = SamlIdpStandIn.start(0, new File(home, "idp-metadata.xml"));
    File conf = new File(home, "conf");
    conf.mkdirs();
    Files.writeString(new File(conf, "suite.properties").toPath(), "server.port=" + port + "\n");
    Files.writeString(new File(conf, "saml.properties").toPath(), "IsEnabled=true\nRedirectToIdpWhenUnauthenticated=true\n"
        + "IdpEntityId=" + idp.getEntityId() + "\nIdpLoginUrl=" + idp.getSsoUrl() + "\nIdpLogoutUrl=" + idp.getSloUrl()
        + "\nIdpMetadataFile=idp-metadata.xml\n");
    server = SecurityServer.start(port);
    base = "http://localhost:" + port + server.getContextPath();
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
    idp.stop();
  }

  private static HttpClient browser() {
    return HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
  }

  private static HttpResponse<String> send(HttpClient browser, String url, String form) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
    if (form != null) {
      request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
    }
    return browser.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /** Asks for the home page, goes to the identity provider and posts its Response back. */
  private static HttpResponse<String> signInThroughIdp(HttpClient browser, String username) throws Exception {
    // An empty attribute map is enough when the user already exists.
    idp.signInAs(username, Collections.emptyMap());
    return postIdpResponse(browser);
  }

  private static HttpResponse<String> postIdpResponse(HttpClient browser) throws Exception {
    // Because of RedirectToIdpWhenUnauthenticated, a request for the home page without a session
    // ends on the provider's form.
    HttpResponse<String> atIdp = send(browser, base + "/", null);
    Matcher form = POST_FORM.matcher(atIdp.body());
    assertTrue("the home page sends a visitor to the identity provider: " + atIdp.body(), form.find());
    return send(browser, form.group(1).replace("&amp;", "&"),
        "SAMLResponse=" + URLEncoder.encode(form.group(2), StandardCharsets.UTF_8));
  }

  @Test
  public void signedResponseSignsInAndLogoutGoesThroughTheIdp() throws Exception {
    HttpClient browser = browser();
    StringWriter audit = new StringWriter();
    // Captures audit rows as CSV only while this sign-in runs; the appender is removed right after
    // so later tests do not write into it.
    WriterAppender auditRows = new WriterAppender(new CsvLayout(), audit);
    AuthenticationEventLoggerListener.LOGIN_AUDIT_LOG.addAppender(auditRows);
    HttpResponse<String> home = signInThroughIdp(browser, SecurityConstants.ADMIN_USERNAME);
    AuthenticationEventLoggerListener.LOGIN_AUDIT_LOG.removeAppender(auditRows);
    assertTrue(home.body(), home.body().contains("Signed in as <span id=\"user\">" + SecurityConstants.ADMIN_USERNAME));
    // The expected row holds user, Succeeded, the loopback address, Portal and the start of the
    // JDK HTTP client's User-Agent.
    assertTrue(audit.toString(), audit.toString().contains(SecurityConstants.ADMIN_USERNAME + ",Succeeded,127.0.0.1,Portal,Java-http-client/"));

    // Logout passes through the provider's logout URL, which records the user, and ends on a page
    // that contains Success.
    HttpResponse<String> loggedOut = send(browser, base + "/logout", null);
    assertTrue(loggedOut.body(), loggedOut.body().contains("Success"));
    assertTrue(idp.getLoggedOutUsers().contains(SecurityConstants.ADMIN_USERNAME));
    // With the session gone, the home page leads to the provider's sign-on URL again.
    assertTrue(send(browser, base + "/", null).uri().toString().startsWith(idp.getSsoUrl()));
  }

  @Test
  public void badSignatureIsRefused() throws Exception {
    idp.setSignWithForeignKey(true);
    try {
      assertEquals(401, signInThroughIdp(browser(), SecurityConstants.ADMIN_USERNAME).statusCode());
    } finally {
      idp.setSignWithForeignKey(false);
    }
  }

  @Test
  public void unknownUserIsRefused() throws Exception {
    // Auto-create is off unless a test switches it on, and that test sets it back to false.
    assertEquals(401, signInThroughIdp(browser(), "nobody-known").statusCode());
  }

  @Test
  public void entityIdMissingFromTheMetadataStillGoesToTheIdp() throws Exception {
    AdministeredConfiguration settings = ConfigurationFactory.getConfiguration(SamlConfiguration.class).getAdministeredConfiguration();
    // An entity id that the metadata file does not hold; the finally block resets it to null.
    settings.setValue(SamlProperty.IdpEntityId, "http://idp.example/other");
    try {
      assertTrue(send(browser(), base + "/", null).uri().toString().startsWith(idp.getSsoUrl()));
    } finally {
      settings.setValue(SamlProperty.IdpEntityId, null);
    }
  }

  @Test
  public void unknownUserIsCreatedFromTheAttributesWhenAutoCreateIsOn() throws Exception {
    AdministeredConfiguration settings = ConfigurationFactory.getConfiguration(SamlConfiguration.class).getAdministeredConfiguration();
    settings.setValue(SamlProperty.AutoCreateUsers, "true");
    settings.setValue(SamlProperty.FirstnameAttribute, "givenName");
    settings.setValue(SamlProperty.LastnameAttribute, "sn");
    settings.setValue(SamlProperty.EmailAttribute, "mail");
    try {
      // The last name holds a line break, and the check below expects only the part before it,
      // "Lovelace", to be stored.
      idp.signInAs("newcomer", Map.of("givenName", "Ada", "sn", "Lovelace\nByron", "mail", "ada@example.com"));
      HttpResponse<String> home = postIdpResponse(browser());
      assertTrue(home.body(), home.body().contains("Signed in as <span id=\"user\">newcomer"));
      UserProfile created = ApplicationContextHolder.getBean(AdminServicesProvider.class)
          .userProfileService().getUser("newcomer");
      assertEquals("Lovelace", created.getLastName());
    } finally {
      // Only auto-create is switched off; the attribute names stay set.
      settings.setValue(SamlProperty.AutoCreateUsers, "false");
    }
  }

  @Test
  public void logoutRequestOfTheIdpEndsTheSession() throws Exception {
    HttpClient browser = browser();
    signInThroughIdp(browser, SecurityConstants.ADMIN_USERNAME);
    String request = idp.logoutRequest(base + SamlLogoutServlet.SAML_LOGOUT_CONSUMER_ENDPOINT, SecurityConstants.ADMIN_USERNAME);
    HttpResponse<String> answer = send(browser, base + SamlLogoutServlet.SAML_LOGOUT_CONSUMER_ENDPOINT,
        "SAMLRequest=" + URLEncoder.encode(request, StandardCharsets.UTF_8));
    assertTrue(answer.body(), answer.body().contains("LogoutResponse urn:oasis:names:tc:SAML:2.0:status:Success"));
    // The session has ended, so the home page leads back to the provider's sign-on URL.
    assertTrue(send(browser, base + "/", null).uri().toString().startsWith(idp.getSsoUrl()));
  }
}
