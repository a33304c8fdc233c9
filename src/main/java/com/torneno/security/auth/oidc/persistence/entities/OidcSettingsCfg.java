/*
 * Maps one row of sec_oidc_settings to a mutable JPA entity. Every column is read and written
 * through its field, except the embedded audit info, which goes through its getter and setter.
 * Each column has a plain getter and setter with no checks, so null strings, zero numbers and
 * false flags are kept exactly as set. OidcSettingsConverter builds instances from the CDT and
 * back, ConfigureTestOidcReaction builds them for new rows, and copy hands the work to a builder.
 */
package com.torneno.security.auth.oidc.persistence.entities;

import com.torneno.security.audit.AuditInfo;
import com.torneno.security.audit.AuditInfoEntityListener;
import com.torneno.security.audit.HasAuditInfo;

import java.io.Serializable;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The stored settings of one OIDC identity provider. The friendly name is the Hibernate property
 * {@code friendly_name} ({@link OidcSettings#FRIENDLY_NAME_KEY}), the name the DAO looks it up by.
 * Creation and updates are stamped in the audit info by {@link AuditInfoEntityListener}.
 */
@Entity
@Table(name = "sec_oidc_settings")
@EntityListeners(AuditInfoEntityListener.class)
public class OidcSettingsCfg implements OidcSettings, HasAuditInfo, Serializable {
  /**
   * Java serialization compares this value, not the list of fields, to decide whether a stream
   * matches the class, so a stream written under a different value fails with
   * InvalidClassException.
   */
  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;

  /**
   * The length of 4000 on this and the other String columns only sizes the column in generated
   * schema; no setter shortens or rejects a longer value, so any limit is left to the database.
   */
  @Column(name = "client_id", length = 4000)
  private String clientId;

  /**
   * Holds the encrypted form: the reaction stores the output of
   * OidcEncryptionService.encryptToString here, and this class neither encrypts nor decrypts.
   */
  @Column(name = "client_secret", length = 4000)
  private String clientSecret;

  /**
   * The reaction copies one issuer from its argument into every row it creates, so all rows from
   * one call share it.
   */
  @Column(name = "issuer_uri", length = 4000)
  private String issuerUri;

  /**
   * The reaction sets this to sub on each row it creates.
   */
  @Column(name = "username_attribute", length = 4000)
  private String usernameAttribute;

  /**
   * A primitive, so false until set; the reaction sets it true exactly when its argument has no
   * authorization endpoint.
   */
  @Column(name = "dynamic")
  private boolean dynamic;

  @Column(name = "jwt_based_claims")
  private boolean jwtBasedClaims;

  /**
   * May be null; the reaction stores its argument's value as given, and the null case is the one
   * that makes it set dynamic to true.
   */
  @Column(name = "authorization_endpoint", length = 4000)
  private String authorizationEndpoint;

  @Column(name = "token_endpoint", length = 4000)
  private String tokenEndpoint;

  /**
   * The reaction never sets the discovery endpoint, so it stays null on the rows it creates.
   */
  @Column(name = "discovery_endpoint", length = 4000)
  private String discoveryEndpoint;

  @Column(name = "user_info_endpoint", length = 4000)
  private String userInfoEndpoint;

  @Column(name = "jwks_uri", length = 4000)
  private String jwksUri;

  /**
   * A Long rather than a long, so the column can be NULL and a new object holds null here, not 0;
   * the reaction never sets it.
   */
  @Column(name = "last_fetched_ts")
  private Long lastFetchedTs;

  @Column(name = "authentication_group_uuid", length = 4000)
  private String authenticationGroupUuid;

  /**
   * Marked unique in the mapping, and the reaction writes one row per entry of its friendlyNames
   * list, so that list's entries need to differ for the rows to differ by name. The accessors are
   * getFriendlyName and setFriendlyName despite the snake_case field.
   */
  @Column(name = "friendly_name", unique = true)
  private String friendly_name;

  /**
   * Like every boolean and int column here, a primitive: a new object starts at false or 0, and
   * the field has no way to hold a NULL from the column.
   */
  @Column(name = "allow_lowercase_username")
  private boolean allowLowercaseUsername;

  /**
   * The reaction turns this on for each row it creates.
   */
  @Column(name = "auto_create_users")
  private boolean autoCreateUsers;

  @Column(name = "auto_update_users")
  private boolean autoUpdateUsers;

  @Column(name = "auto_update_user_groups")
  private boolean autoUpdateUserGroups;

  /**
   * From here down to customField10Attribute each field is a plain string that the reaction leaves
   * null and the converter copies under the same name in both directions.
   */
  @Column(name = "group_type_uuid", length = 4000)
  private String groupTypeUuid;

  @Column(name = "appian_group_attribute_name", length = 4000)
  private String appianGroupAttributeName;

  @Column(name = "group_mapping_attribute", length = 4000)
  private String groupMappingAttribute;

  @Column(name = "first_name_attribute", length = 4000)
  private String firstNameAttribute;

  @Column(name = "last_name_attribute", length = 4000)
  private String lastNameAttribute;

  @Column(name = "nickname_attribute", length = 4000)
  private String nicknameAttribute;

  @Column(name = "email_attribute", length = 4000)
  private String emailAttribute;

  @Column(name = "home_phone_attribute", length = 4000)
  private String homePhoneAttribute;

  @Column(name = "mobile_phone_attribute", length = 4000)
  private String mobilePhoneAttribute;

  @Column(name = "office_phone_attribute", length = 4000)
  private String officePhoneAttribute;

  @Column(name = "address_1attribute", length = 4000)
  private String address1Attribute;

  @Column(name = "address_2attribute", length = 4000)
  private String address2Attribute;

  @Column(name = "address_3attribute", length = 4000)
  private String address3Attribute;

  @Column(name = "city_attribute", length = 4000)
  private String cityAttribute;

  @Column(name = "state_attribute", length = 4000)
  private String stateAttribute;

  @Column(name = "zip_code_attribute", length = 4000)
  private String zipCodeAttribute;

  @Column(name = "country_attribute", length = 4000)
  private String countryAttribute;

  @Column(name = "custom_field_1attribute", length = 4000)
  private String customField1Attribute;

  @Column(name = "custom_field_2attribute", length = 4000)
  private String customField2Attribute;

  @Column(name = "custom_field_3attribute", length = 4000)
  private String customField3Attribute;

  @Column(name = "custom_field_4attribute", length = 4000)
  private String customField4Attribute;

  @Column(name = "custom_field_5attribute", length = 4000)
  private String customField5Attribute;

  @Column(name = "custom_field_6attribute", length = 4000)
  private String customField6Attribute;

  @Column(name = "custom_field_7attribute", length = 4000)
  private String customField7Attribute;

  @Column(name = "custom_field_8attribute", length = 4000)
  private String customField8Attribute;

  @Column(name = "custom_field_9attribute", length = 4000)
  private String customField9Attribute;

  @Column(name = "custom_field_10attribute", length = 4000)
  private String customField10Attribute;

  /**
   * One string, not a list; the reaction stores openid profile email here when its argument gives
   * no scopes, else the given string unchanged.
   */
  @Column(name = "scopes", length = 4000)
  private String scopes;

  /**
   * May be null; the reaction copies it from its argument as given.
   */
  @Column(name = "end_session_endpoint", length = 4000)
  private String endSessionEndpoint;

  /**
   * The reaction numbers its rows 1, 2, 3 in the order of the friendly names; a new object
   * otherwise holds 0.
   */
  @Column(name = "priority")
  private int priority;

  /**
   * The reaction fills the description with the friendly name.
   */
  @Column(name = "description", length = 4000)
  private String description;

  /**
   * Both expiration values start at 0 and the reaction leaves them so; nothing in this class gives
   * them a unit.
   */
  @Column(name = "remember_me_token_expiration_web")
  private int rememberMeTokenExpirationWeb;

  @Column(name = "remember_me_token_expiration_mobile")
  private int rememberMeTokenExpirationMobile;

  /**
   * Left false by the reaction, like every flag here other than dynamic and autoCreateUsers.
   */
  @Column(name = "auto_reactivate_users")
  private boolean autoReactivateUsers;

  @Column(name = "remember_idp")
  private boolean rememberIdp;

  @Override
  public Long getId() {
    return id;
  }

  /**
   * Plain setter, like every one below: no checks, so null and any number are stored as given, and
   * JPA itself does not call it since access is by field.
   */
  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public String getClientId() {
    return clientId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  @Override
  public String getClientSecret() {
    return clientSecret;
  }

  public void setClientSecret(String clientSecret) {
    // The setter does no encryption, so callers pass the already encrypted string, as the reaction
    // does.
    this.clientSecret = clientSecret;
  }

  @Override
  public String getIssuerUri() {
    return issuerUri;
  }

  public void setIssuerUri(String issuerUri) {
    this.issuerUri = issuerUri;
  }

  @Override
  public String getUsernameAttribute() {
    return usernameAttribute;
  }

  public void setUsernameAttribute(String usernameAttribute) {
    this.usernameAttribute = usernameAttribute;
  }

  @Override
  public boolean isDynamic() {
    return dynamic;
  }

  public void setDynamic(boolean dynamic) {
    this.dynamic = dynamic;
  }

  @Override
  public boolean isJwtBasedClaims() {
    return jwtBasedClaims;
  }

  public void setJwtBasedClaims(boolean jwtBasedClaims) {
    this.jwtBasedClaims = jwtBasedClaims;
  }

  @Override
  public String getAuthorizationEndpoint() {
    return authorizationEndpoint;
  }

  public void setAuthorizationEndpoint(String authorizationEndpoint) {
    this.authorizationEndpoint = authorizationEndpoint;
  }

  @Override
  public String getTokenEndpoint() {
    return tokenEndpoint;
  }

  public void setTokenEndpoint(String tokenEndpoint) {
    this.tokenEndpoint = tokenEndpoint;
  }

  @Override
  public String getDiscoveryEndpoint() {
    return discoveryEndpoint;
  }

  public void setDiscoveryEndpoint(String discoveryEndpoint) {
    this.discoveryEndpoint = discoveryEndpoint;
  }

  @Override
  public String getUserInfoEndpoint() {
    return userInfoEndpoint;
  }

  public void setUserInfoEndpoint(String userInfoEndpoint) {
    this.userInfoEndpoint = userInfoEndpoint;
  }

  @Override
  public String getJwksUri() {
    return jwksUri;
  }

  public void setJwksUri(String jwksUri) {
    this.jwksUri = jwksUri;
  }

  @Override
  public Long getLastFetchedTs() {
    return lastFetchedTs;
  }

  public void setLastFetchedTs(Long lastFetchedTs) {
    this.lastFetchedTs = lastFetchedTs;
  }

  @Override
  public String getAuthenticationGroupUuid() {
    return authenticationGroupUuid;
  }

  public void setAuthenticationGroupUuid(String authenticationGroupUuid) {
    this.authenticationGroupUuid = authenticationGroupUuid;
  }

  @Override
  public String getFriendlyName() {
    // Reads the snake_case field under the camelCase name that the OidcSettings interface
    // declares.
    return friendly_name;
  }

  public void setFriendlyName(String friendlyName) {
    this.friendly_name = friendlyName;
  }

  @Override
  public boolean isAllowLowercaseUsername() {
    return allowLowercaseUsername;
  }

  public void setAllowLowercaseUsername(boolean allowLowercaseUsername) {
    this.allowLowercaseUsername = allowLowercaseUsername;
  }

  @Override
  public boolean isAutoCreateUsers() {
    return autoCreateUsers;
  }

  public void setAutoCreateUsers(boolean autoCreateUsers) {
    this.autoCreateUsers = autoCreateUsers;
  }

  @Override
  public boolean isAutoUpdateUsers() {
    return autoUpdateUsers;
  }

  public void setAutoUpdateUsers(boolean autoUpdateUsers) {
    this.autoUpdateUsers = autoUpdateUsers;
  }

  @Override
  public boolean isAutoUpdateUserGroups() {
    return autoUpdateUserGroups;
  }

  public void setAutoUpdateUserGroups(boolean autoUpdateUserGroups) {
    this.autoUpdateUserGroups = autoUpdateUserGroups;
  }

  @Override
  public String getGroupTypeUuid() {
    return groupTypeUuid;
  }

  public void setGroupTypeUuid(String groupTypeUuid) {
    this.groupTypeUuid = groupTypeUuid;
  }

  @Override
  public String getAppianGroupAttributeName() {
    return appianGroupAttributeName;
  }

  public void setAppianGroupAttributeName(String appianGroupAttributeName) {
    this.appianGroupAttributeName = appianGroupAttributeName;
  }

  @Override
  public String getGroupMappingAttribute() {
    return groupMappingAttribute;
  }

  public void setGroupMappingAttribute(String groupMappingAttribute) {
    this.groupMappingAttribute = groupMappingAttribute;
  }

  @Override
  public String getFirstNameAttribute() {
    return firstNameAttribute;
  }

  public void setFirstNameAttribute(String firstNameAttribute) {
    this.firstNameAttribute = firstNameAttribute;
  }

  @Override
  public String getLastNameAttribute() {
    return lastNameAttribute;
  }

  public void setLastNameAttribute(String lastNameAttribute) {
    this.lastNameAttribute = lastNameAttribute;
  }

  @Override
  public String getNicknameAttribute() {
    return nicknameAttribute;
  }

  public void setNicknameAttribute(String nicknameAttribute) {
    this.nicknameAttribute = nicknameAttribute;
  }

  @Override
  public String getEmailAttribute() {
    return emailAttribute;
  }

  public void setEmailAttribute(String emailAttribute) {
    this.emailAttribute = emailAttribute;
  }

  @Override
  public String getHomePhoneAttribute() {
    return homePhoneAttribute;
  }

  public void setHomePhoneAttribute(String homePhoneAttribute) {
    this.homePhoneAttribute = homePhoneAttribute;
  }

  @Override
  public String getMobilePhoneAttribute() {
    return mobilePhoneAttribute;
  }

  public void setMobilePhoneAttribute(String mobilePhoneAttribute) {
    this.mobilePhoneAttribute = mobilePhoneAttribute;
  }

  @Override
  public String getOfficePhoneAttribute() {
    return officePhoneAttribute;
  }

  public void setOfficePhoneAttribute(String officePhoneAttribute) {
    this.officePhoneAttribute = officePhoneAttribute;
  }

  @Override
  public String getAddress1Attribute() {
    return address1Attribute;
  }

  public void setAddress1Attribute(String address1Attribute) {
    this.address1Attribute = address1Attribute;
  }

  @Override
  public String getAddress2Attribute() {
    return address2Attribute;
  }

  public void setAddress2Attribute(String address2Attribute) {
    this.address2Attribute = address2Attribute;
  }

  @Override
  public String getAddress3Attribute() {
    return address3Attribute;
  }

  public void setAddress3Attribute(String address3Attribute) {
    this.address3Attribute = address3Attribute;
  }

  @Override
  public String getCityAttribute() {
    return cityAttribute;
  }

  public void setCityAttribute(String cityAttribute) {
    this.cityAttribute = cityAttribute;
  }

  @Override
  public String getStateAttribute() {
    return stateAttribute;
  }

  public void setStateAttribute(String stateAttribute) {
    this.stateAttribute = stateAttribute;
  }

  @Override
  public String getZipCodeAttribute() {
    return zipCodeAttribute;
  }

  public void setZipCodeAttribute(String zipCodeAttribute) {
    this.zipCodeAttribute = zipCodeAttribute;
  }

  @Override
  public String getCountryAttribute() {
    return countryAttribute;
  }

  public void setCountryAttribute(String countryAttribute) {
    this.countryAttribute = countryAttribute;
  }

  @Override
  public String getCustomField1Attribute() {
    return customField1Attribute;
  }

  public void setCustomField1Attribute(String customField1Attribute) {
    this.customField1Attribute = customField1Attribute;
  }

  @Override
  public String getCustomField2Attribute() {
    return customField2Attribute;
  }

  public void setCustomField2Attribute(String customField2Attribute) {
    this.customField2Attribute = customField2Attribute;
  }

  @Override
  public String getCustomField3Attribute() {
    return customField3Attribute;
  }

  public void setCustomField3Attribute(String customField3Attribute) {
    this.customField3Attribute = customField3Attribute;
  }

  @Override
  public String getCustomField4Attribute() {
    return customField4Attribute;
  }

  public void setCustomField4Attribute(String customField4Attribute) {
    this.customField4Attribute = customField4Attribute;
  }

  @Override
  public String getCustomField5Attribute() {
    return customField5Attribute;
  }

  public void setCustomField5Attribute(String customField5Attribute) {
    this.customField5Attribute = customField5Attribute;
  }

  @Override
  public String getCustomField6Attribute() {
    return customField6Attribute;
  }

  public void setCustomField6Attribute(String customField6Attribute) {
    this.customField6Attribute = customField6Attribute;
  }

  @Override
  public String getCustomField7Attribute() {
    return customField7Attribute;
  }

  public void setCustomField7Attribute(String customField7Attribute) {
    this.customField7Attribute = customField7Attribute;
  }

  @Override
  public String getCustomField8Attribute() {
    return customField8Attribute;
  }

  public void setCustomField8Attribute(String customField8Attribute) {
    this.customField8Attribute = customField8Attribute;
  }

  @Override
  public String getCustomField9Attribute() {
    return customField9Attribute;
  }

  public void setCustomField9Attribute(String customField9Attribute) {
    this.customField9Attribute = customField9Attribute;
  }

  @Override
  public String getCustomField10Attribute() {
    return customField10Attribute;
  }

  public void setCustomField10Attribute(String customField10Attribute) {
    this.customField10Attribute = customField10Attribute;
  }

  @Override
  public String getScopes() {
    return scopes;
  }

  public void setScopes(String scopes) {
    this.scopes = scopes;
  }

  @Override
  public String getEndSessionEndpoint() {
    return endSessionEndpoint;
  }

  public void setEndSessionEndpoint(String endSessionEndpoint) {
    this.endSessionEndpoint = endSessionEndpoint;
  }

  @Override
  public int getPriority() {
    return priority;
  }

  /**
   * Any int is accepted, negative values and values equal to another row's priority included.
   */
  public void setPriority(int priority) {
    this.priority = priority;
  }

  @Override
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  @Override
  public int getRememberMeTokenExpirationWeb() {
    return rememberMeTokenExpirationWeb;
  }

  public void setRememberMeTokenExpirationWeb(int rememberMeTokenExpirationWeb) {
    this.rememberMeTokenExpirationWeb = rememberMeTokenExpirationWeb;
  }

  @Override
  public int getRememberMeTokenExpirationMobile() {
    return rememberMeTokenExpirationMobile;
  }

  public void setRememberMeTokenExpirationMobile(int rememberMeTokenExpirationMobile) {
    this.rememberMeTokenExpirationMobile = rememberMeTokenExpirationMobile;
  }

  @Override
  public boolean isAutoReactivateUsers() {
    return autoReactivateUsers;
  }

  public void setAutoReactivateUsers(boolean autoReactivateUsers) {
    this.autoReactivateUsers = autoReactivateUsers;
  }

  @Override
  public boolean isRememberIdp() {
    return rememberIdp;
  }

  public void setRememberIdp(boolean rememberIdp) {
    this.rememberIdp = rememberIdp;
  }

  /** AuditInfo maps its columns on its getters, so it is read and written through them. */
  @Embedded
  @Access(AccessType.PROPERTY)
  private AuditInfo auditInfo = new AuditInfo();

  /**
   * JPA needs a no-argument constructor to build an entity when it loads a row; the converter and
   * the reaction start from it too, so every new object begins with the empty AuditInfo from the
   * field initializer.
   */
  public OidcSettingsCfg() {
  }

  @Override
  public AuditInfo getAuditInfo() {
    // Hibernate leaves an embedded value null when all its columns are NULL, and setAuditInfo
    // accepts null, so the getter puts back an empty AuditInfo and callers never get null from
    // here.
    if (auditInfo == null) {
      auditInfo = new AuditInfo();
    }
    return auditInfo;
  }

  /**
   * Accepts null; the next getAuditInfo call replaces it with a fresh empty AuditInfo.
   */
  public void setAuditInfo(AuditInfo auditInfo) {
    this.auditInfo = auditInfo;
  }

  /**
   * A copy of every setting, made by the builder so the two ways of copying agree.
   */
  @Override
  public OidcSettingsCfg copy() {
    return OidcSettingsCfgBuilder.from(this).build();
  }

  @Override
  public String toString() {
    // Lists only id, friendly name, issuer, client id and priority; the client secret and every
    // attribute column stay out of the text, and null fields print as null.
    return "OidcSettingsCfg[id=" + id + ", friendlyName=" + friendly_name + ", issuerUri=" + issuerUri
        + ", clientId=" + clientId + ", priority=" + priority + "]";
  }
}
