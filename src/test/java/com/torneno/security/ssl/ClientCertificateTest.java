/*
 * Runs ClientCertificateService from SslSpringConfig and SuiteSpringConfig on a temporary home,
 * with keys and certificates made by the openssl command-line tool. pem() writes a certificate, a
 * key and a combined PEM file. The tests import such files, read them back through
 * getAllCertificatesByType, getCertificateChain and getAliases, and delete them again. The HTTPS
 * test starts a local HttpsServer per protocol in get(); it requires a client certificate and
 * echoes its subject, so the body shows which stored certificate the outgoing request presented.
 * System properties changed here are saved in start() and restored in stop().
 */
package com.torneno.security.ssl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.security.ssl.CertificateData.CertificateType;
import com.torneno.suite.SuiteSpringConfig;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** PEM import into the certificate store, and outbound HTTPS with a stored client certificate. */
public class ClientCertificateTest {

  /**
   * Holds the home folder and every file openssl writes; file() builds paths inside it.
   */
  @ClassRule
  public static TemporaryFolder dir = new TemporaryFolder();

  /**
   * The system properties this class changes. Their earlier values sit in previous at the same
   * positions.
   */
  private static final String[] JVM_PROPERTIES = { "security.home", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword" };
  /**
   * May hold null for a property that was not set; stop() clears that property instead of setting
   * it.
   */
  private static final List<String> previous = new ArrayList<>();
  private static AnnotationConfigApplicationContext context;
  private static ClientCertificateService service;

  @BeforeClass
  public static void start() throws Exception {
    // The values are saved before security.home changes, so stop() can restore the originals.
    for (String name : JVM_PROPERTIES) {
      previous.add(System.getProperty(name));
    }
    System.setProperty("security.home", dir.newFolder("home").getPath());
    // The context is built only after security.home points at the new folder.
    context = new AnnotationConfigApplicationContext(SslSpringConfig.class, SuiteSpringConfig.class);
    service = context.getBean(ClientCertificateService.class);
  }

  @AfterClass
  public static void stop() {
    context.close();
    // Removes the https entry from commons-httpclient's global Protocol registry, so it does not
    // outlive this class.
    Protocol.unregisterProtocol("https");
    // Restores by index: previous.get(i) belongs to JVM_PROPERTIES[i].
    for (int i = 0; i < JVM_PROPERTIES.length; i++) {
      if (previous.get(i) == null) {
        System.clearProperty(JVM_PROPERTIES[i]);
      } else {
        System.setProperty(JVM_PROPERTIES[i], previous.get(i));
      }
    }
  }

  @Test
  public void importNeedsTheRightPasswordAndAKey() throws Exception {
    File pem = pem("imported", "rsa:2048");
    // The PEM's key was encrypted by openssl with the password "secret", which is given here.
    CertificateData data = service.importPemFile(pem, "secret", CertificateType.CLIENT);
    assertTrue(service.getAllCertificatesByType(CertificateType.CLIENT).stream()
        .anyMatch(c -> c.getAlias().equals(data.getAlias()) && "CN=imported".equals(c.getCommonName())));
    // Deleted before the failing imports, so the store holds no certificate from this test when
    // they run.
    service.delete(Collections.singleton(data.getId()));

    // The same PEM with a wrong password is refused with its own ErrorCode.
    assertImportFails(ErrorCode.CLIENT_CERTIFICATE_INVALID_PASSWORD, pem, "wrong");
    // imported.crt holds only the certificate openssl wrote, so there is no private key to find.
    assertImportFails(ErrorCode.CLIENT_CERTIFICATE_PEM_MISSING_PRIVATE_KEY, new File(dir.getRoot(), "imported.crt"), "secret");
  }

  @Test
  public void importKeepsTheLeafFirstAndTheCertificatesAfterTheKey() throws Exception {
    File pem = pem("leaf", "rsa:2048");
    pem("other", "rsa:2048");
    // Appends other's certificate after leaf's key, so the PEM reads leaf certificate, key, other
    // certificate. The import must still keep leaf as the stored certificate and other as the
    // second chain entry.
    Files.write(pem.toPath(), Files.readAllBytes(new File(file("other.crt")).toPath()), StandardOpenOption.APPEND);
    CertificateData data = service.importPemFile(pem, "secret", CertificateType.CLIENT);
    // The finally block deletes the import even when an assertion fails, so later tests start
    // without it.
    try {
      assertEquals("CN=leaf", data.getCommonName());
      X509Certificate[] chain = service.getCertificateChain(data.getAlias(), CertificateType.CLIENT);
      assertEquals(2, chain.length);
      assertEquals("CN=other", chain[1].getSubjectX500Principal().getName());
    } finally {
      service.delete(Collections.singleton(data.getId()));
    }
  }

  /**
   * The test server accepts any issuer (its certificate request names none: an empty list in
   * TLS 1.2, no list in TLS 1.3) and answers with the subject of the client certificate; a SAML
   * certificate stored beside it is not offered.
   */
  @Test
  public void httpsRequestPresentsTheStoredCertificate() throws Exception {
    // -nodes leaves the server key unencrypted so openssl pkcs12 can read it. The IP subject
    // alternative name lets the client accept the certificate for the loopback address it connects
    // to.
    File server = pem("127.0.0.1", "rsa:2048", "-nodes", "-addext", "subjectAltName=IP:127.0.0.1");
    // Bundles this certificate and key into server.p12 with the password changeit; get() loads
    // that file as the server's key store.
    openssl("pkcs12", "-export", "-in", server.getPath(), "-out", file("server.p12"), "-passout", "pass:changeit");
    KeyStore trust = KeyStore.getInstance("PKCS12");
    // Loading with null creates an empty store, which then holds only the server certificate.
    trust.load(null, null);
    try (InputStream in = new FileInputStream(new File(dir.getRoot(), "127.0.0.1.crt"))) {
      trust.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(in));
    }
    try (OutputStream out = new FileOutputStream(file("trust.p12"))) {
      trust.store(out, "changeit".toCharArray());
    }
    // These system-wide trust settings point at the store above and are restored in stop().
    System.setProperty("javax.net.ssl.trustStore", file("trust.p12"));
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

    // A SAML certificate is stored first; the assertions below show it is never returned by
    // getAliases and never presented.
    service.importPemFile(pem("saml", "rsa:2048"), "secret", CertificateType.SAML);
    // Runs once with an RSA key and once with an EC key. Each import is deleted before the next
    // one, so only the current client certificate is stored.
    for (String keyType : new String[] { "rsa:2048", "ec" }) {
      // For example, rsa:2048 gives client-rsa2048 and ec gives client-ec.
      String name = "client-" + keyType.replace(":", "");
      CertificateData data = service.importPemFile(pem(name, keyType), "secret", CertificateType.CLIENT);
      // Filtering by this certificate's key type yields exactly its alias; the SAML certificate is
      // not among them.
      assertArrayEquals(new String[] { data.getAlias() }, service.getAliases(new String[] { data.getKeyType() }, null));
      for (String protocol : new String[] { "TLSv1.2", "TLSv1.3" }) {
        // The body must equal the client certificate's subject for both protocols; the protocol
        // name serves as the assertion message.
        assertEquals(protocol, "CN=" + name, get(protocol));
      }
      service.delete(Collections.singleton(data.getId()));
    }
  }

  private static String get(String protocol) throws Exception {
    // The server presents the key from server.p12, and AnyClient accepts whatever client chain
    // arrives.
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(file("server.p12"))) {
      keyStore.load(in, "changeit".toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keyStore, "changeit".toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), new TrustManager[] { new AnyClient() }, null);

    // Port 0 takes an unused loopback port, so each call gets a new server.
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
      @Override
      public void configure(HttpsParameters params) {
        SSLParameters sslParams = ssl.getDefaultSSLParameters();
        sslParams.setNeedClientAuth(true);
        sslParams.setProtocols(new String[] { protocol });
        params.setSSLParameters(sslParams);
      }
    });
    server.createContext("/", exchange -> {
      // The first peer certificate is the client's own; its subject, for example CN=client-ec,
      // becomes the body.
      X509Certificate client = (X509Certificate) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0];
      byte[] body = client.getSubjectX500Principal().getName().getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      // The request goes through commons-httpclient, whose https protocol entry stop()
      // unregisters.
      GetMethod get = new GetMethod("https://127.0.0.1:" + server.getAddress().getPort() + "/");
      assertEquals(200, new HttpClient().executeMethod(get));
      return get.getResponseBodyAsString();
    } finally {
      // A delay of 0 stops the server at once, so no listener is left behind.
      server.stop(0);
    }
  }

  /** Trusts every client certificate and names no accepted issuer. */
  private static class AnyClient implements X509TrustManager {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      // The empty array gives the server's certificate request no issuer names.
      return new X509Certificate[0];
    }
  }

  /**
   * Passes only when importPemFile throws the caught runtime exception with the given code. A
   * successful import fails the test, and any other exception type propagates.
   */
  private static void assertImportFails(ErrorCode expected, File pem, String password) {
    try {
      service.importPemFile(pem, password, CertificateType.CLIENT);
      fail("imported " + pem);
    } catch (AppianRuntimeException e) {
      assertEquals(expected, e.getErrorCode());
    }
  }

  /**
   * A self-signed certificate (name.crt) and its private key, encrypted with "secret" unless
   * -nodes is given (name.key), made by openssl; returns name.pem holding both.
   */
  private static File pem(String name, String keyType, String... options) throws Exception {
    // The key is written with the password secret; with -nodes in options, openssl leaves it
    // unencrypted instead.
    List<String> command = new ArrayList<>(Arrays.asList("req", "-x509", "-newkey", keyType, "-subj", "/CN=" + name, "-days", "1",
        "-passout", "pass:secret", "-keyout", file(name + ".key"), "-out", file(name + ".crt")));
    // An EC key needs its curve named; P-256 is used.
    if (keyType.equals("ec")) {
      command.addAll(Arrays.asList("-pkeyopt", "ec_paramgen_curve:P-256"));
    }
    // Extra options go after the defaults above.
    command.addAll(Arrays.asList(options));
    openssl(command.toArray(new String[0]));
    File pem = new File(dir.getRoot(), name + ".pem");
    // The combined file is the certificate followed by the key; a test that adds more certificates
    // appends them after the key.
    Files.write(pem.toPath(), (Files.readString(new File(file(name + ".crt")).toPath()) + Files.readString(new File(file(name + ".key")).toPath())).getBytes(StandardCharsets.US_ASCII));
    return pem;
  }

  private static String file(String name) {
    // Returns a String path, because openssl arguments and system properties take strings.
    return new File(dir.getRoot(), name).getPath();
  }

  private static void openssl(String... args) throws Exception {
    List<String> command = new ArrayList<>(Arrays.asList(args));
    command.add(0, "openssl");
    // Stderr is merged into stdout, so a single stream holds all of the tool's messages.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    // All output is read before waitFor, so a full pipe cannot stall the process.
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // A non-zero exit fails the test, with openssl's output as the message.
    assertEquals(output, 0, process.waitFor());
  }
}
