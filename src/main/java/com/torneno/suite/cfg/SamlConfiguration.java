package com.torneno.suite.cfg;

import com.torneno.common.config.AbstractConfiguration;
import com.torneno.security.auth.AuthConfiguration;
import com.torneno.common.config.ConfigurationLoader;
import com.torneno.security.auth.saml.IdpMetadataService;
import com.torneno.security.auth.saml.selfselection.SelfSelectionPageLink;
import com.torneno.security.ssl.CertificateData;
import com.torneno.security.ssl.CertificateService;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.adminconsole.AdministeredConfiguration;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.XSString;

/**
 * Sign-in through a SAML identity provider (off by default). A value is taken from the
 * administered settings (what the admin console or the SAML writers saved), else from the
 * namespace {@code conf.saml} (shipped defaults overridden by the settings home), else the
 * {@link SamlProperty}'s default. Setters write the administered settings.
 */
public class SamlConfiguration extends AbstractConfiguration implements AuthConfiguration {
  public static final String NAMESPACE = "conf.saml";
  /** Where the administered values of the site's SAML settings are kept. */
  public static final String ADMINISTERED_NAMESPACE = "conf.saml";

  public static final String ASSERTION_CONSUMER_PATH = "/saml/AssertionConsumer";
  public static final String LOGOUT_CONSUMER_PATH = "/saml/LogoutConsumer";

  /** The SAML settings; {@link #getName()} is the key, in both stores. */
  public enum SamlProperty {
    IsEnabled("false"),
    IdpEntityId(""),
    IdpMetadataUuid(""),
    /** The identity provider's metadata file (relative to the settings home), used when no IdpMetadataUuid is set. */
    IdpMetadataFile(""),
    IdpLoginUrl(""),
    IdpLogoutUrl(""),
    /** Only members of this group sign in through SAML; empty for everyone. */
    GroupUuid(""),
    AutoCreateUsers("false"),
    AlsoAllowLowercaseUsername("false"),
    RedirectToIdpWhenUnauthenticated("false"),
    /** Take the username from the attribute {@link #UsernameAttribute} instead of the subject's NameID. */
    UseUsernameAttribute("false"),
    UsernameAttribute(""),
    FirstnameAttribute(""),
    LastnameAttribute(""),
    EmailAttribute(""),
    SpName("Security"),
    /** The service provider's entity id; empty means the site's base URI. */
    SpIdentity(""),
    /** An authentication context class to request, or {@code none} (the disabled value) for none. */
    RequestAuthnContext("none", "none"),
    /** {@code SHA1} or {@code SHA256}. */
    SpRequestSignatureHashMethod("SHA256"),
    /** Alias of the service provider's certificate (type SAML) in the certificate store. */
    SpCertificate(""),
    SpCertificateFileName(""),
    SamlTestKey(""),
    DefaultIdpEntityId(""),
    UseSelfSelectionPage("false"),
    /** JSON array of {"idpEntityId": ..., "label": ...}. */
    SelfSelectionPageLinks("[]");

    private final String defaultValue;
    private final String disabledValue;

    SamlProperty(String defaultValue) {
      this(defaultValue, null);
    }

    SamlProperty(String defaultValue, String disabledValue) {
      this.defaultValue = defaultValue;
      this.disabledValue = disabledValue;
    }

    public String getName() {
      return name();
    }

    public String getDefaultValue() {
      return defaultValue;
    }

    /** The value that switches the setting off (null when it has none). */
    public String getDisabledValue() {
      return disabledValue;
    }
  }

  private final AdministeredConfiguration administeredConfiguration;
  private final CertificateService certificateService;
  private final IdpMetadataService idpMetadataService;

  /** The site's settings, without certificate or metadata access (as {@link ConfigurationFactory} builds it). */
  public SamlConfiguration() {
    this(new AdministeredConfiguration(ADMINISTERED_NAMESPACE), null, null);
  }

  public SamlConfiguration(AdministeredConfiguration administeredConfiguration, CertificateService certificateService,
      IdpMetadataService idpMetadataService) {
    super(NAMESPACE, true);
    this.administeredConfiguration = administeredConfiguration;
    this.certificateService = certificateService;
    this.idpMetadataService = idpMetadataService;
  }

  public AdministeredConfiguration getAdministeredConfiguration() {
    return administeredConfiguration;
  }

  /** The value of the property (never null). */
  protected String get(SamlProperty property) {
    Object value = administeredConfiguration.getValue(property);
    if (value != null) {
      return String.valueOf(value).trim();
    }
    return getString(property.getName(), property.getDefaultValue());
  }

  protected boolean getFlag(SamlProperty property) {
    return Boolean.parseBoolean(get(property));
  }

  protected void set(SamlProperty property, Object value) {
    administeredConfiguration.setValue(property, value);
  }

  public boolean isEnabled() {
    return getFlag(SamlProperty.IsEnabled);
  }

  public void setIsEnabled(boolean enabled) {
    set(SamlProperty.IsEnabled, Boolean.toString(enabled));
  }

  public String getIdpEntityId() {
    return get(SamlProperty.IdpEntityId);
  }

  public String getIdpMetadataUuid() {
    String uuid = get(SamlProperty.IdpMetadataUuid);
    return uuid.isEmpty() ? null : uuid;
  }

  /** The identity provider's metadata (signing certificates, endpoints). */
  public MetadataProvider getIdpMetadataProvider() throws MetadataProviderException {
    if (idpMetadataService == null) {
      throw new MetadataProviderException("No identity provider metadata service for these settings");
    }
    String uuid = getIdpMetadataUuid();
    if (uuid == null) {
      String file = get(SamlProperty.IdpMetadataFile);
      if (file.isEmpty()) {
        throw new MetadataProviderException("No identity provider metadata document or file is configured");
      }
      return idpMetadataService.getMetadataProviderFromFile(
          ConfigurationLoader.getHomeDirectory().toPath().resolve(file).toFile());
    }
    return idpMetadataService.getMetadataProvider(uuid);
  }

  public String getIdpLoginUrl() {
    return get(SamlProperty.IdpLoginUrl);
  }

  public String getIdpLogoutUrl() {
    return get(SamlProperty.IdpLogoutUrl);
  }

  public Optional<String> getGroupUuid() {
    String uuid = get(SamlProperty.GroupUuid);
    return uuid.isEmpty() ? Optional.<String>empty() : Optional.of(uuid);
  }

  /** The authentication group uuids of SAML sign-in (none or one). */
  @Override
  public List<String> getAllGroupUuids() {
    return getGroupUuid().map(Collections::singletonList).orElse(Collections.<String>emptyList());
  }

  public boolean isAutoCreateUsersEnabled() {
    return getFlag(SamlProperty.AutoCreateUsers);
  }

  public boolean alsoAllowLowercaseUsername() {
    return getFlag(SamlProperty.AlsoAllowLowercaseUsername);
  }

  public boolean isRedirectToIdpWhenUnauthenticated() {
    return getFlag(SamlProperty.RedirectToIdpWhenUnauthenticated);
  }

  public boolean useUsernameAttribute() {
    return getFlag(SamlProperty.UseUsernameAttribute);
  }

  public String getUsernameAttribute() {
    return get(SamlProperty.UsernameAttribute);
  }

  /** The username attribute's name when the username comes from an attribute, else null. */
  public String getUsernameAttributeIfUseUsernameAttributeIsTrue() {
    return useUsernameAttribute() ? getUsernameAttribute() : null;
  }

  public String getFirstnameAttribute() {
    return get(SamlProperty.FirstnameAttribute);
  }

  public String getLastnameAttribute() {
    return get(SamlProperty.LastnameAttribute);
  }

  public String getEmailAttribute() {
    return get(SamlProperty.EmailAttribute);
  }

  /**
   * The username the assertion carries: the text of the first attribute named
   * {@link #getUsernameAttribute()} when {@link #useUsernameAttribute()}, else the subject's NameID;
   * null when missing or blank.
   */
  public String getUsernameFromAssertion(Assertion assertion) {
    String username = null;
    if (useUsernameAttribute()) {
      String name = getUsernameAttribute();
      for (AttributeStatement statement : assertion.getAttributeStatements()) {
        for (Attribute attribute : statement.getAttributes()) {
          if (name.equals(attribute.getName())) {
            username = getAttributeValue(attribute);
            break;
          }
        }
        if (username != null) {
          break;
        }
      }
    } else if (assertion.getSubject() != null) {
      NameID nameId = assertion.getSubject().getNameID();
      username = nameId == null ? null : nameId.getValue();
    }
    if (username == null || username.trim().isEmpty()) {
      return null;
    }
    return username.trim();
  }

  /** The text of the attribute's first non-blank AttributeValue, trimmed; null when it has none. */
  public static String getAttributeValue(Attribute attribute) {
    for (XMLObject value : attribute.getAttributeValues()) {
      String text = value instanceof XSString ? ((XSString) value).getValue()
          : value instanceof XSAny ? ((XSAny) value).getTextContent()
          : value.getDOM() == null ? null : value.getDOM().getTextContent();
      if (text != null && !text.trim().isEmpty()) {
        return text.trim();
      }
    }
    return null;
  }

  private static String baseUri() {
    return ConfigurationFactory.getConfiguration(SuiteConfiguration.class).getBaseUri();
  }

  public String getAssertionConsumerUrl() {
    return baseUri() + ASSERTION_CONSUMER_PATH;
  }

  public String getLogoutConsumerUrl() {
    return baseUri() + LOGOUT_CONSUMER_PATH;
  }

  public String getSpName() {
    return get(SamlProperty.SpName);
  }

  /** The service provider's entity id (the site's base URI unless set). */
  public String getSpIdentity() {
    String id = get(SamlProperty.SpIdentity);
    return id.isEmpty() ? baseUri() : id;
  }

  /** Never null; {@link SamlProperty#RequestAuthnContext}'s disabled value when none is requested. */
  public String getRequestedAuthnContext() {
    String context = get(SamlProperty.RequestAuthnContext);
    return context.isEmpty() ? SamlProperty.RequestAuthnContext.getDisabledValue() : context;
  }

  /** {@code SHA1} or {@code SHA256}. */
  public String getSpRequestSignatureHashMethod() {
    return "SHA1".equalsIgnoreCase(get(SamlProperty.SpRequestSignatureHashMethod)) ? "SHA1" : "SHA256";
  }

  /** The service provider's certificate chain (certificate first); empty when none is stored. */
  public List<X509Certificate> getCertificateChain() {
    String alias = get(SamlProperty.SpCertificate);
    if (alias.isEmpty() || certificateService == null) {
      return Collections.emptyList();
    }
    X509Certificate[] chain = certificateService.getCertificateChain(alias, CertificateData.CertificateType.SAML);
    return chain == null ? Collections.<X509Certificate>emptyList() : Arrays.asList(chain);
  }

  /** The public key of the service provider's certificate, or null when none is stored. */
  public PublicKey getSpPublicKey() {
    List<X509Certificate> chain = getCertificateChain();
    return chain.isEmpty() ? null : chain.get(0).getPublicKey();
  }

  /** The private key of the service provider's certificate (signs its messages), or null when none is stored. */
  public PrivateKey getSpPrivateKey() {
    String alias = get(SamlProperty.SpCertificate);
    return alias.isEmpty() || certificateService == null ? null : certificateService.getPrivateKey(alias);
  }

  public String getDefaultIdpEntityId() {
    return get(SamlProperty.DefaultIdpEntityId);
  }

  public void setDefaultIdpEntityId(String entityId) {
    set(SamlProperty.DefaultIdpEntityId, entityId == null ? "" : entityId);
  }

  public boolean isUseSelfSelectionPage() {
    return getFlag(SamlProperty.UseSelfSelectionPage);
  }

  public void setUseSelfSelectionPage(boolean use) {
    set(SamlProperty.UseSelfSelectionPage, Boolean.toString(use));
  }

  public List<SelfSelectionPageLink> getSelfSelectionPageLinks() {
    String json = get(SamlProperty.SelfSelectionPageLinks);
    List<SelfSelectionPageLink> links = new ArrayList<>();
    JsonArray array = JsonParser.parseString(json.isEmpty() ? "[]" : json).getAsJsonArray();
    for (JsonElement element : array) {
      JsonObject o = element.getAsJsonObject();
      links.add(new SelfSelectionPageLink(text(o, "idpEntityId"), text(o, "label")));
    }
    return links;
  }

  private static String text(JsonObject o, String member) {
    JsonElement e = o.get(member);
    return e == null || e.isJsonNull() ? "" : e.getAsString();
  }

  /** Replaces the links; null clears them. */
  public void setSelfSelectionPageLinks(List<SelfSelectionPageLink> links) {
    JsonArray array = new JsonArray();
    if (links != null) {
      for (SelfSelectionPageLink link : links) {
        JsonObject o = new JsonObject();
        o.addProperty("idpEntityId", link.getIdpEntityId());
        o.addProperty("label", link.getLabel());
        array.add(o);
      }
    }
    set(SamlProperty.SelfSelectionPageLinks, array.toString());
  }
}
