// Stand-in for the SAML 2 identity provider (a sign-in service outside the program, not rebuilt):
// a small HTTP server on this machine, built on OpenSAML 2.
package com.torneno.stubs.saml;

import com.torneno.common.config.ConfigurationLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SignableSAMLObject;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.LogoutResponse;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.StatusResponseType;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml2.metadata.SingleLogoutService;
import org.opensaml.saml2.metadata.SingleSignOnService;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.schema.impl.XSStringBuilder;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.security.keyinfo.KeyInfoHelper;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Holds a signing key pair and serves, under {@code http://localhost:<port>/idp}:
 * <ul>
 * <li>{@code /metadata}: its metadata (also written to a file for the service provider's settings);</li>
 * <li>{@code /sso}: takes an AuthnRequest (HTTP-Redirect binding) and answers with a page that posts a
 * signed Response to the request's assertion consumer URL, for the user named by the parameter
 * {@code username}, else the one given to {@link #signInAs}; without either it asks for a username;</li>
 * <li>{@code /slo}: takes a LogoutRequest (HTTP-Redirect binding) and sends the browser back to the
 * service provider's logout consumer with a Success LogoutResponse; takes a LogoutResponse and shows
 * its status.</li>
 * </ul>
 * {@link #logoutRequest} builds a signed LogoutRequest for a logout that the identity provider starts.
 * Run {@code main [port] [metadata file]} (defaults 8081 and {@code <home>/idp-metadata.xml}).
 */
public class SamlIdpStandIn {
  /** Where the service provider receives logout messages, after its base URI (its entity id). */
  private static final String SP_LOGOUT_CONSUMER = "/saml/LogoutConsumer";

  private final HttpServer server;
  private final String baseUrl;
  private final Credential credential;
  private final Credential foreignCredential;
  private volatile boolean signWithForeignKey;
  private volatile String user;
  private volatile Map<String, String> attributes = Collections.emptyMap();
  private final List<String> loggedOut = Collections.synchronizedList(new ArrayList<>());

  private SamlIdpStandIn(HttpServer server, Credential credential, Credential foreignCredential) {
    this.server = server;
    this.baseUrl = "http://localhost:" + server.getAddress().getPort() + "/idp";
    this.credential = credential;
    this.foreignCredential = foreignCredential;
  }

  /** Starts on the port (0: a free one) and writes the metadata to the file. */
  public static SamlIdpStandIn start(int port, File metadataFile) throws Exception {
    if (Configuration.getBuilderFactory().getBuilder(Response.DEFAULT_ELEMENT_NAME) == null) {
      DefaultBootstrap.bootstrap();
    }
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    java.security.KeyPair foreign = generator.generateKeyPair();
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    SamlIdpStandIn idp = new SamlIdpStandIn(server, selfSignedCredential(),
        SecurityHelper.getSimpleCredential(foreign.getPublic(), foreign.getPrivate()));
    server.createContext("/idp/metadata", ex -> idp.serve(ex, () -> respond(ex, 200, "application/samlmetadata+xml", idp.metadata())));
    server.createContext("/idp/sso", ex -> idp.serve(ex, () -> idp.singleSignOn(ex)));
    server.createContext("/idp/slo", ex -> idp.serve(ex, () -> idp.singleLogout(ex)));
    server.start();
    metadataFile.getAbsoluteFile().getParentFile().mkdirs();
    // The signing certificate in this file changes on every start, so the service provider must
    // load the file again after each restart.
    Files.write(metadataFile.toPath(), idp.metadata().getBytes(StandardCharsets.UTF_8));
    return idp;
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
    File metadata = args.length > 1 ? new File(args[1]) : new File(ConfigurationLoader.getHomeDirectory(), "idp-metadata.xml");
    SamlIdpStandIn idp = start(port, metadata);
    System.out.println("Identity provider " + idp.getEntityId() + " running; metadata in " + metadata.getAbsolutePath());
  }

  public String getEntityId() {
    return baseUrl;
  }

  public String getSsoUrl() {
    return baseUrl + "/sso";
  }

  public String getSloUrl() {
    return baseUrl + "/slo";
  }

  /**
   * The user (and attributes) the next Response signs in when the request names none; an attribute
   * value with line breaks gives one AttributeValue per line.
   */
  public void signInAs(String username, Map<String, String> userAttributes) {
    this.user = username;
    this.attributes = new LinkedHashMap<>(userAttributes);
  }

  /** Signs with a key that is not in the metadata (a bad signature for the service provider). */
  public void setSignWithForeignKey(boolean foreign) {
    this.signWithForeignKey = foreign;
  }

  /** The NameIDs of the LogoutRequests received from the service provider. */
  public List<String> getLoggedOutUsers() {
    return new ArrayList<>(loggedOut);
  }

  public void stop() {
    server.stop(0);
  }

  /** A signed LogoutRequest for the user, base64 for the HTTP-POST binding, to the given logout consumer URL. */
  public String logoutRequest(String spLogoutUrl, String username) throws Exception {
    LogoutRequest request = build(LogoutRequest.DEFAULT_ELEMENT_NAME);
    request.setID("_" + UUID.randomUUID());
    request.setIssueInstant(new DateTime());
    request.setDestination(spLogoutUrl);
    request.setIssuer(issuer());
    NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
    nameId.setValue(username);
    request.setNameID(nameId);
    return Base64.getEncoder().encodeToString(signAndMarshall(request).getBytes(StandardCharsets.UTF_8));
  }

  private interface Action {
    void run() throws Exception;
  }

  private void serve(HttpExchange exchange, Action action) throws IOException {
    try {
      action.run();
    } catch (Exception e) {
      respond(exchange, 500, "text/plain", "Identity provider error: " + e);
    } finally {
      exchange.close();
    }
  }

  private void singleSignOn(HttpExchange exchange) throws Exception {
    Map<String, String> params = parameters(exchange);
    // The request is used as sent. Its signature, issuer and issue time are not checked, whereas
    // an identity provider may refuse unsigned or stale requests.
    AuthnRequest request = (AuthnRequest) inflate(params.get("SAMLRequest"));
    // A username alone signs a user in, with no password or other proof, unlike a real identity
    // provider, which authenticates the user first. A username parameter on the form wins over the
    // user set by signInAs.
    String username = params.containsKey("username") ? params.get("username") : user;
    if (username == null || username.isEmpty()) {
      respond(exchange, 200, "text/html", "<html><body><form method=\"get\" action=\"" + getSsoUrl() + "\">"
          + hidden("SAMLRequest", params.get("SAMLRequest")) + hidden("RelayState", params.get("RelayState"))
          + "Username: <input name=\"username\"/> <input type=\"submit\" value=\"Sign in\"/></form></body></html>");
      return;
    }
    // The assertion consumer URL comes straight from the request. It is not matched against
    // service provider metadata, which this stub never reads, while a real identity provider sends
    // assertions only to endpoints it has registered.
    String acs = request.getAssertionConsumerServiceURL();
    String xml = signAndMarshall(response(request, username, acs));
    respond(exchange, 200, "text/html", "<html><body onload=\"document.forms[0].submit()\">"
        + "<form method=\"post\" action=\"" + escape(acs) + "\">"
        + hidden("SAMLResponse", Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)))
        + hidden("RelayState", params.get("RelayState"))
        + "<noscript><input type=\"submit\" value=\"Continue\"/></noscript></form></body></html>");
  }

  private void singleLogout(HttpExchange exchange) throws Exception {
    Map<String, String> params = parameters(exchange);
    if (params.containsKey("SAMLRequest")) {
      // Logout here only records the NameID and answers Success. This stub keeps no sessions, so
      // no session ends and no other service provider is told, unlike a real identity provider's
      // single logout.
      LogoutRequest request = (LogoutRequest) inflate(params.get("SAMLRequest"));
      loggedOut.add(request.getNameID() == null ? "" : request.getNameID().getValue());
      // The logout consumer is derived rather than looked up in metadata: an issuer value X gives
      // X + "/saml/LogoutConsumer".
      String spLogoutUrl = request.getIssuer().getValue() + SP_LOGOUT_CONSUMER;
      LogoutResponse response = build(LogoutResponse.DEFAULT_ELEMENT_NAME);
      fill(response, request.getID(), spLogoutUrl);
      String location = spLogoutUrl + "?SAMLResponse=" + URLEncoder.encode(deflate(marshall(response)), StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Location", location);
      exchange.sendResponseHeaders(302, -1);
    } else {
      String encoded = params.get("SAMLResponse");
      // A LogoutResponse is only shown. Neither its signature nor its InResponseTo is checked
      // against a request this stub sent.
      XMLObject message = "POST".equals(exchange.getRequestMethod())
          ? unmarshall(Base64.getMimeDecoder().decode(encoded)) : inflate(encoded);
      StatusResponseType response = (StatusResponseType) message;
      respond(exchange, 200, "text/plain", "LogoutResponse " + response.getStatus().getStatusCode().getValue());
    }
  }

  private Response response(AuthnRequest request, String username, String acs) {
    DateTime now = new DateTime();
    Response response = build(Response.DEFAULT_ELEMENT_NAME);
    fill(response, request.getID(), acs);

    Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
    assertion.setID("_" + UUID.randomUUID());
    assertion.setIssueInstant(now);
    assertion.setIssuer(issuer());
    Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
    NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
    nameId.setValue(username);
    nameId.setNameQualifier(getEntityId());
    subject.setNameID(nameId);
    SubjectConfirmation confirmation = build(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
    confirmation.setMethod(SubjectConfirmation.METHOD_BEARER);
    SubjectConfirmationData data = build(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
    data.setRecipient(acs);
    data.setInResponseTo(request.getID());
    data.setNotOnOrAfter(now.plusMinutes(5));
    confirmation.setSubjectConfirmationData(data);
    subject.getSubjectConfirmations().add(confirmation);
    assertion.setSubject(subject);

    Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
    conditions.setNotBefore(now.minusMinutes(1));
    conditions.setNotOnOrAfter(now.plusMinutes(5));
    AudienceRestriction restriction = build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
    Audience audience = build(Audience.DEFAULT_ELEMENT_NAME);
    audience.setAudienceURI(request.getIssuer().getValue());
    restriction.getAudiences().add(audience);
    conditions.getAudienceRestrictions().add(restriction);
    assertion.setConditions(conditions);

    AuthnStatement authn = build(AuthnStatement.DEFAULT_ELEMENT_NAME);
    authn.setAuthnInstant(now);
    authn.setSessionIndex("_" + UUID.randomUUID());
    AuthnContext context = build(AuthnContext.DEFAULT_ELEMENT_NAME);
    AuthnContextClassRef classRef = build(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
    // The assertion claims PasswordProtectedTransport although no password was asked for.
    classRef.setAuthnContextClassRef(AuthnContext.PPT_AUTHN_CTX);
    context.setAuthnContextClassRef(classRef);
    authn.setAuthnContext(context);
    assertion.getAuthnStatements().add(authn);

    // Attributes are the ones last given to signInAs, whoever signs in. They are not looked up per
    // user from a user store as a real identity provider would, so a username typed on the form
    // still gets them.
    if (!attributes.isEmpty()) {
      AttributeStatement statement = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
      XSStringBuilder strings = (XSStringBuilder) Configuration.getBuilderFactory().getBuilder(XSString.TYPE_NAME);
      for (Map.Entry<String, String> entry : attributes.entrySet()) {
        Attribute attribute = build(Attribute.DEFAULT_ELEMENT_NAME);
        attribute.setName(entry.getKey());
        for (String line : entry.getValue().split("\n")) {
          XSString value = strings.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
          value.setValue(line);
          attribute.getAttributeValues().add(value);
        }
        statement.getAttributes().add(attribute);
      }
      assertion.getAttributeStatements().add(statement);
    }
    response.getAssertions().add(assertion);
    return response;
  }

  /** ID, time, issuer, Success status, answered request and destination of a response. */
  private void fill(StatusResponseType response, String inResponseTo, String destination) {
    response.setID("_" + UUID.randomUUID());
    response.setIssueInstant(new DateTime());
    response.setInResponseTo(inResponseTo);
    response.setDestination(destination);
    response.setIssuer(issuer());
    Status status = build(Status.DEFAULT_ELEMENT_NAME);
    StatusCode code = build(StatusCode.DEFAULT_ELEMENT_NAME);
    code.setValue(StatusCode.SUCCESS_URI);
    status.setStatusCode(code);
    response.setStatus(status);
  }

  private Issuer issuer() {
    Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
    issuer.setValue(getEntityId());
    return issuer;
  }

  private String metadata() throws Exception {
    EntityDescriptor entity = build(EntityDescriptor.DEFAULT_ELEMENT_NAME);
    entity.setEntityID(getEntityId());
    IDPSSODescriptor idp = build(IDPSSODescriptor.DEFAULT_ELEMENT_NAME);
    idp.addSupportedProtocol(SAMLConstants.SAML20P_NS);
    KeyDescriptor key = build(KeyDescriptor.DEFAULT_ELEMENT_NAME);
    key.setUse(UsageType.SIGNING);
    KeyInfo keyInfo = build(KeyInfo.DEFAULT_ELEMENT_NAME);
    KeyInfoHelper.addCertificate(keyInfo, ((org.opensaml.xml.security.x509.X509Credential) credential).getEntityCertificate());
    key.setKeyInfo(keyInfo);
    idp.getKeyDescriptors().add(key);
    SingleSignOnService sso = build(SingleSignOnService.DEFAULT_ELEMENT_NAME);
    sso.setBinding(SAMLConstants.SAML2_REDIRECT_BINDING_URI);
    sso.setLocation(getSsoUrl());
    idp.getSingleSignOnServices().add(sso);
    SingleLogoutService slo = build(SingleLogoutService.DEFAULT_ELEMENT_NAME);
    slo.setBinding(SAMLConstants.SAML2_REDIRECT_BINDING_URI);
    slo.setLocation(getSloUrl());
    idp.getSingleLogoutServices().add(slo);
    entity.getRoleDescriptors().add(idp);
    return marshall(entity);
  }

  private String signAndMarshall(SignableSAMLObject object) throws Exception {
    Credential signing = signWithForeignKey ? foreignCredential : credential;
    Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
    signature.setSigningCredential(signing);
    SecurityHelper.prepareSignatureParams(signature, signing, null, null);
    object.setSignature(signature);
    Element element = Configuration.getMarshallerFactory().getMarshaller(object).marshall(object);
    Signer.signObject(signature);
    return XMLHelper.nodeToString(element);
  }

  private static String marshall(XMLObject object) throws Exception {
    Marshaller marshaller = Configuration.getMarshallerFactory().getMarshaller(object);
    return XMLHelper.nodeToString(marshaller.marshall(object));
  }

  private static XMLObject unmarshall(byte[] xml) throws Exception {
    Element element = Configuration.getParserPool().parse(new ByteArrayInputStream(xml)).getDocumentElement();
    return Configuration.getUnmarshallerFactory().getUnmarshaller(element).unmarshall(element);
  }

  /** HTTP-Redirect binding: base64 of the raw-deflated message. */
  private static XMLObject inflate(String encoded) throws Exception {
    try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(encoded)),
        new java.util.zip.Inflater(true))) {
      return unmarshall(in.readAllBytes());
    }
  }

  private static String deflate(String xml) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (OutputStream out = new DeflaterOutputStream(bytes, new Deflater(Deflater.DEFLATED, true))) {
      out.write(xml.getBytes(StandardCharsets.UTF_8));
    }
    return Base64.getEncoder().encodeToString(bytes.toByteArray());
  }

  @SuppressWarnings("unchecked")
  private static <T extends XMLObject> T build(QName name) {
    return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
  }

  /** The query parameters, and those of a posted form. */
  private static Map<String, String> parameters(HttpExchange exchange) throws IOException {
    Map<String, String> params = new HashMap<>();
    URI uri = exchange.getRequestURI();
    parse(uri.getRawQuery(), params);
    if ("POST".equals(exchange.getRequestMethod())) {
      parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
    }
    return params;
  }

  private static void parse(String query, Map<String, String> params) {
    if (query == null || query.isEmpty()) {
      return;
    }
    for (String pair : query.split("&")) {
      int eq = pair.indexOf('=');
      String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
      params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
  }

  private static String hidden(String name, String value) {
    return value == null ? "" : "<input type=\"hidden\" name=\"" + name + "\" value=\"" + escape(value) + "\"/>";
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
  }

  private static void respond(HttpExchange exchange, int status, String type, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", type + "; charset=UTF-8");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
  }

  /** A fresh RSA key pair with a self-signed certificate, made by the JDK's keytool. */
  private static Credential selfSignedCredential() throws Exception {
    // A new key pair is made on each start, whereas a real identity provider keeps its signing key
    // across restarts. The keystore file and its folder are deleted once the key is read, so the
    // key stays only in memory.
    File dir = Files.createTempDirectory("idp-key").toFile();
    File store = new File(dir, "idp.p12");
    char[] password = UUID.randomUUID().toString().toCharArray();
    String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
    Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "idp", "-keyalg", "RSA", "-keysize", "2048",
        "-sigalg", "SHA256withRSA", "-validity", "3650", "-dname", "CN=Identity provider stand-in",
        "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(password))
        .redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (process.waitFor() != 0) {
      throw new IllegalStateException("keytool failed: " + output);
    }
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(store.toPath())) {
      keyStore.load(in, password);
    }
    PrivateKey key = (PrivateKey) keyStore.getKey("idp", password);
    X509Certificate certificate = (X509Certificate) keyStore.getCertificate("idp");
    Files.delete(store.toPath());
    Files.delete(dir.toPath());
    return SecurityHelper.getSimpleCredential(certificate, key);
  }
}
