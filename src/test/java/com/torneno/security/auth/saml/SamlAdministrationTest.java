package com.torneno.security.auth.saml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.config.ConfigurationLoader;
import com.torneno.example.CallFunction;
import com.torneno.security.SecurityConstants;
import com.torneno.security.auth.saml.functions.SamlCertificateUploadWriter;
import com.torneno.security.auth.saml.functions.SamlIdpMetadataUploadWriter;
import com.torneno.security.auth.saml.functions.SamlSpMetadataProviderFunction;
import com.torneno.security.auth.saml.functions.SamlTestCertificateDeleteWriter;
import com.torneno.security.auth.saml.functions.SamlTestConfigWriter;
import com.torneno.security.ssl.CertificateData;
import com.torneno.security.ssl.CertificateData.CertificateType;
import com.torneno.security.ssl.CertificateService;
import com.torneno.start.SecurityServer;
import com.torneno.stubs.saml.SamlIdpStandIn;
import com.torneno.suite.cfg.SamlConfiguration;
import com.torneno.suite.cfg.SamlConfiguration.SamlProperty;
import com.torneno.suite.cfg.SamlTestConfiguration;
import com.torneno.suiteapi.content.FolderContentService;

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
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * The SAML administration through the example (functions and writers by name) and the started
 * server: the SP metadata, the IdP metadata check, the test settings and the test round trip.
 */
public class SamlAdministrationTest {
  private static final Pattern CSRF_TOKEN = Pattern.compile("name=\"X-APPIAN-CSRF-TOKEN\" value=\"([^\"]+)\"");
  /**
   * DOTALL lets the match span lines; the greedy .* takes the value of the last SAMLResponse field
   * that follows the first action attribute.
   */
  private static final Pattern POST_FORM = Pattern.compile(
      "action=\"([^\"]+)\".*name=\"SAMLResponse\" value=\"([^\"]+)\"", Pattern.DOTALL);
  /**
   * Used both to start a test round trip and to check where the identity provider's form posts.
   */
  private static final String ACS = SamlConfiguration.ASSERTION_CONSUMER_PATH;

  private static File home;
  private static SamlIdpStandIn idp;
  private static SecurityServer server;
  private static String base;
  private static ApplicationContext context;
  /**
   * Ids start at 100 and grow across all tests, so each document gets its own directory.
   */
  private static long nextDocumentId = 100;

  @BeforeClass
  public static void start() throws Exception {
    home = Files.createTempDirectory("security-home").toFile();
    System.setProperty("security.home", home.getPath());
    int port;
    // Binds and releases a free port so that the port is known before start; suite.properties has
    // to name it.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // Port 0 for the identity provider; its metadata lands in home/idp-metadata.xml, which the
    // tests read back.
    idp = SamlIdpStandIn.start(0, new File(home, "idp-metadata.xml"));
    File conf = new File(home, "conf");
    conf.mkdirs();
    Files.writeString(new File(conf, "suite.properties").toPath(), "server.port=" + port + "\n");
    server = SecurityServer.start(port);
    base = "http://localhost:" + port + server.getContextPath();
    context = ApplicationContextHolder.getApplicationContext();
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
    idp.stop();
  }

  /** Lays a document out in the content-store stand-in; returns its id. */
  private static long document(String uuid, byte[] content) throws Exception {
    long id = nextDocumentId++;
    // Layout: content/<id>/item.properties holds uuid, name and type, and content/<id>/versions/1
    // holds the bytes.
    Path item = ConfigurationLoader.getDataDirectory().toPath().resolve("content").resolve(Long.toString(id));
    Files.createDirectories(item.resolve("versions"));
    Files.writeString(item.resolve("item.properties"), "uuid=" + uuid + "\nname=" + uuid + "\ntype=document\n");
    Files.write(item.resolve("versions").resolve("1"), content);
    return id;
  }

  private static Object call(String name, String... args) throws Exception {
    return CallFunction.call(context, name, args);
  }

  /** A self-signed certificate and its key encrypted with "secret", in one PEM file made by openssl. */
  private static File pem(String name) throws Exception {
    File crt = new File(home, name + ".crt");
    File key = new File(home, name + ".key");
    // Needs openssl on the PATH; -passout encrypts the key with "secret", the password that
    // uploadSpCertificate sends, and -days 1 keeps the certificate short-lived.
    Process openssl = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-subj", "/CN=" + name,
        "-days", "1", "-passout", "pass:secret", "-keyout", key.getPath(), "-out", crt.getPath())
        .redirectErrorStream(true).start();
    // Error output is merged into standard output and read in full before waitFor, so the process
    // cannot stall on a full pipe; the assertion message shows that output on a nonzero exit.
    String output = new String(openssl.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(output, 0, openssl.waitFor());
    File pem = new File(home, name + ".pem");
    // Certificate first, then key, which base64Of depends on.
    Files.writeString(pem.toPath(), Files.readString(crt.toPath()) + Files.readString(key.toPath()));
    return pem;
  }

  private static String base64Of(File pem) throws Exception {
    String text = Files.readString(pem.toPath());
    // Takes the text from the end of the first "-----" line, the BEGIN CERTIFICATE marker, up to
    // the END marker, and strips whitespace; the result matches the metadata after it is stripped
    // the same way.
    return text.substring(text.indexOf("-----\n") + 6, text.indexOf("-----END CERTIFICATE")).replaceAll("\\s", "");
  }

  private static void uploadSpCertificate(File pem) throws Exception {
    long id = document(pem.getName(), Files.readAllBytes(pem.toPath()));
    // The JSON refers to the document by the id just laid out, and its password matches the one
    // openssl used.
    call("writer:" + SamlCertificateUploadWriter.class.getName(), "certificateService",
        "{\"document\": {\"@type\": \"Document\", \"value\": " + id + "}, \"password\": \"secret\"}", "samlTestConfig");
  }

  @Test
  public void spMetadataHoldsTheUploadedCertificateAndTheDeleteWriterKeepsOnlyIt() throws Exception {
    File first = pem("sp-first");
    File second = pem("sp-second");
    uploadSpCertificate(first);
    uploadSpCertificate(second);
    CertificateService certificates = context.getBean("certificateService", CertificateService.class);
    // Each of the two uploads adds one SAML certificate.
    assertEquals(2, certificates.getAllCertificatesByType(CertificateType.SAML).size());

    // After the delete writer only one SAML certificate remains, and its alias is the one stored
    // as SpCertificate.
    call("writer:" + SamlTestCertificateDeleteWriter.class.getName(), "samlTestConfig", "certificateService");
    List<CertificateData> left = certificates.getAllCertificatesByType(CertificateType.SAML);
    assertEquals(1, left.size());
    SamlTestConfiguration testConfig = context.getBean(SamlTestConfiguration.class);
    assertEquals(left.get(0).getAlias(), testConfig.getAdministeredConfiguration().getValue(SamlProperty.SpCertificate));

    // SamlSpringConfig's bean is the function the repository holds under that name
    assertTrue(context.getBean("samlSpMetadataProviderFunction") instanceof SamlSpMetadataProviderFunction);
    // Whitespace is removed so that the certificate's base64 from base64Of can be found inside the
    // metadata.
    String metadata = call(SamlSpMetadataProviderFunction.FN_NAME).toString().replaceAll("\\s", "");
    assertTrue(metadata, metadata.contains("EntityDescriptor") && metadata.contains("AssertionConsumerService"));
    // The certificate left in the metadata is the second upload's.
    assertTrue(metadata, metadata.contains(base64Of(second)));
  }

  @Test
  public void idpMetadataValidatorAcceptsTheIdpAndNamesAMissingSignOnService() throws Exception {
    byte[] metadata = Files.readAllBytes(new File(home, "idp-metadata.xml").toPath());
    long good = document("idp-good", metadata);
    // An empty result means the metadata was accepted.
    assertEquals("", call("validateidpmetadata_appian_internal", Long.toString(good)).toString());
    // Removes self-closing SingleSignOnService elements, with or without a namespace prefix.
    String withoutSso = new String(metadata, StandardCharsets.UTF_8)
        .replaceAll("<(\\w+:)?SingleSignOnService[^>]*/>", "");
    long bad = document("idp-no-sso", withoutSso.getBytes(StandardCharsets.UTF_8));
    assertTrue(call("validateidpmetadata_appian_internal", Long.toString(bad)).toString().contains("single sign-on service"));

    // After this writer runs, the good document's item.properties names the
    // SYSTEM_SAML_ROOT_FOLDER folder as its parent.
    call("writer:" + SamlIdpMetadataUploadWriter.class.getName(), Long.toString(good));
    FolderContentService content = new FolderContentService();
    String item = Files.readString(ConfigurationLoader.getDataDirectory().toPath()
        .resolve("content").resolve(Long.toString(good)).resolve("item.properties"));
    assertTrue(item, item.contains("parent=" + content.getIdByUuid("SYSTEM_SAML_ROOT_FOLDER")));
  }

  /**
   * Builds one JSON member for the test-config writer; for example, property("A", "b", true) gives
   * "A": {"key": "A", "value": {"instanceType": 3, "value": "b"}, "updated": true}, with the value
   * not escaped.
   */
  private static String property(String key, String value, boolean updated) {
    return "\"" + key + "\": {\"key\": \"" + key + "\", \"value\": {\"instanceType\": 3, \"value\": \"" + value
        + "\"}, \"updated\": " + updated + "}";
  }

  private static HttpResponse<String> send(HttpClient browser, String url, String form) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
    // A null form sends a GET; otherwise the request is a url-encoded POST.
    if (form != null) {
      request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
    }
    return browser.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /** Starts a test with the key and posts the identity provider's Response for the user back. */
  private static HttpResponse<String> testAs(HttpClient browser, String testKey, String username) throws Exception {
    idp.signInAs(username, Map.of("givenName", "Some", "sn", "One", "mail", "some@example.com"));
    // Asking for the ACS with a testKey starts the test; after the redirects are followed, the
    // body is the identity provider's auto-post form.
    HttpResponse<String> atIdp = send(browser, base + ACS + "?testKey=" + testKey, null);
    Matcher form = POST_FORM.matcher(atIdp.body());
    assertTrue("the test sends the administrator to the identity provider: " + atIdp.body(), form.find());
    assertTrue(form.group(1), form.group(1).startsWith(base + ACS));
    // The action attribute's &amp; is turned back into & and the Response is URL-encoded as a form
    // value.
    return send(browser, form.group(1).replace("&amp;", "&"),
        "SAMLResponse=" + URLEncoder.encode(form.group(2), StandardCharsets.UTF_8));
  }

  @Test
  public void testSettingsAreStoredAndTheTestRoundTripChecksTheUser() throws Exception {
    SamlTestConfiguration testConfig = context.getBean(SamlTestConfiguration.class);
    // Set before the writer runs so the test can show that this value is kept.
    testConfig.getAdministeredConfiguration().setValue(SamlProperty.SpCertificate, "kept-alias");
    // The uuid is the value sent below as IdpMetadataUuid.
    long metadata = document("idp-metadata-doc", Files.readAllBytes(new File(home, "idp-metadata.xml").toPath()));
    call("writer:" + SamlTestConfigWriter.class.getName(), "{"
        + property("IdpEntityId", idp.getEntityId(), true) + ", "
        + property("IdpLoginUrl", idp.getSsoUrl(), true) + ", "
        + property("IdpMetadataUuid", "idp-metadata-doc", true) + ", "
        + property("AutoCreateUsers", "true", true) + ", "
        + property("FirstnameAttribute", "givenName", true) + ", "
        + property("LastnameAttribute", "sn", true) + ", "
        + property("EmailAttribute", "mail", true) + ", "
        + property("SpCertificate", "", false) + ", "
        + property("SpCertificateFileName", "sp.pem", true) + "}");
    assertEquals(idp.getEntityId(), testConfig.getIdpEntityId());
    assertEquals(idp.getSsoUrl(), testConfig.getIdpLoginUrl());
    assertEquals("idp-metadata-doc", testConfig.getIdpMetadataUuid());
    assertTrue(testConfig.isAutoCreateUsersEnabled());
    // SpCertificate was sent with an empty value and updated false, and the alias set beforehand
    // is still there.
    assertEquals("kept-alias", testConfig.getAdministeredConfiguration().getValue(SamlProperty.SpCertificate));
    // Cleared before the round trip.
    testConfig.getAdministeredConfiguration().setValue(SamlProperty.SpCertificate, null);

    // One client for the whole round trip, so the administrator's session cookie carries into
    // testAs.
    HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager())
        .followRedirects(HttpClient.Redirect.NORMAL).build();
    Matcher token = CSRF_TOKEN.matcher(send(browser, base + "/", null).body());
    assertTrue(token.find());
    // The administrator signs in first; here the token is URL-encoded in the form.
    send(browser, base + "/auth", "username=" + SecurityConstants.ADMIN_USERNAME + "&password="
        + SecurityConstants.ADMIN_DEFAULT_PASSWORD + "&X-APPIAN-CSRF-TOKEN=" + URLEncoder.encode(token.group(1), StandardCharsets.UTF_8));

    // The user in the Response is the signed-in administrator, so the test succeeds and key-1 is
    // stored.
    HttpResponse<String> done = testAs(browser, "key-1", SecurityConstants.ADMIN_USERNAME);
    assertTrue(done.body(), done.uri().getPath().endsWith(ACS) && done.body().contains("id=\"result\">Success"));
    assertEquals("key-1", testConfig.getAdministeredConfiguration().getValue(SamlProperty.SamlTestKey));

    HttpResponse<String> failed = testAs(browser, "key-2", "someone-else");
    assertTrue(failed.body(), failed.body().contains(SamlTestServlet.FAILED_DUE_INCORRECT_TEST_USER_USED));
    // A different user fails the test, and the stored key stays key-1 rather than key-2.
    assertEquals("key-1", testConfig.getAdministeredConfiguration().getValue(SamlProperty.SamlTestKey));
  }
}
