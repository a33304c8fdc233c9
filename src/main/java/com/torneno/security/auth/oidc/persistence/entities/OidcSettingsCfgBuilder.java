/*
 * Fluent builder for OidcSettingsCfg entities. anOidcSettingsCfg starts an empty builder, and each
 * with call records one property and returns the same builder. build then copies every recorded
 * value into a fresh entity through its setters. from runs the reverse path, reading each getter
 * of an existing entity into a new builder, so a caller can copy a configuration, change a few
 * values and build a separate instance.
 */
package com.torneno.security.auth.oidc.persistence.entities;

/**
 * Each entity property lives in four places here: a field, a with method, a setter call in build
 * and a getter call in from. Leaving a property out of build drops it from built entities, and
 * leaving it out of from resets it to its default when an entity is copied.
 */
public final class OidcSettingsCfgBuilder {
  /**
   * Boxed Long, so an unset id stays null rather than 0, and build passes that null to setId.
   */
  private Long id;
  private String clientId;
  private String clientSecret;
  private String issuerUri;
  private String usernameAttribute;
  /**
   * Unset boolean flags default to false, and build writes that false into the entity, so an
   * omitted with call can't be told apart from an explicit false.
   */
  private boolean isDynamic;
  private boolean isJwtBasedClaims;
  private String authorizationEndpoint;
  private String tokenEndpoint;
  private String discoveryEndpoint;
  private String userInfoEndpoint;
  private String jwksUri;
  /**
   * Nullable Long copied through unchanged; no unit or range is checked here.
   */
  private Long lastFetchedTs;
  private String authenticationGroupUuid;
  private String friendlyName;
  private boolean allowLowercaseUsername;
  private boolean autoCreateUsers;
  private boolean autoUpdateUsers;
  private boolean autoUpdateUserGroups;
  private String groupTypeUuid;
  private String appianGroupAttributeName;
  private String groupMappingAttribute;
  private String firstNameAttribute;
  private String lastNameAttribute;
  private String nicknameAttribute;
  private String emailAttribute;
  private String homePhoneAttribute;
  private String mobilePhoneAttribute;
  private String officePhoneAttribute;
  private String address1Attribute;
  private String address2Attribute;
  private String address3Attribute;
  private String cityAttribute;
  private String stateAttribute;
  private String zipCodeAttribute;
  private String countryAttribute;
  private String customField1Attribute;
  private String customField2Attribute;
  private String customField3Attribute;
  private String customField4Attribute;
  private String customField5Attribute;
  private String customField6Attribute;
  private String customField7Attribute;
  private String customField8Attribute;
  private String customField9Attribute;
  private String customField10Attribute;
  private String scopes;
  private String endSessionEndpoint;
  /**
   * Unset int fields, including the two remember-me expirations below, default to 0 and are
   * written as 0 by build.
   */
  private int priority;
  private String description;
  private int rememberMeTokenExpirationWeb;
  private int rememberMeTokenExpirationMobile;
  private boolean autoReactivateUsers;
  private boolean rememberIdp;

  /**
   * Each call returns a new builder with every field at its Java default: references null,
   * booleans false, ints 0.
   */
  public static OidcSettingsCfgBuilder anOidcSettingsCfg() {
    return new OidcSettingsCfgBuilder();
  }

  /**
   * Each with method assigns one field and returns this, so calls chain and a repeated call
   * overwrites the earlier value; for example withId(1L).withId(7L) builds an entity with id 7.
   */
  public OidcSettingsCfgBuilder withId(Long id) {
    this.id = id;
    return this;
  }

  public OidcSettingsCfgBuilder withClientId(String clientId) {
    this.clientId = clientId;
    return this;
  }

  /**
   * The secret is held in a plain String field and handed to setClientSecret unchanged; the
   * builder does no masking or encoding.
   */
  public OidcSettingsCfgBuilder withClientSecret(String clientSecret) {
    this.clientSecret = clientSecret;
    return this;
  }

  public OidcSettingsCfgBuilder withIssuerUri(String issuerUri) {
    this.issuerUri = issuerUri;
    return this;
  }

  public OidcSettingsCfgBuilder withUsernameAttribute(String usernameAttribute) {
    this.usernameAttribute = usernameAttribute;
    return this;
  }

  /**
   * The parameter dynamic is stored in isDynamic, which build passes to setDynamic and from reads
   * back through isDynamic().
   */
  public OidcSettingsCfgBuilder withIsDynamic(boolean dynamic) {
    isDynamic = dynamic;
    return this;
  }

  /**
   * Despite the has prefix, this sets the isJwtBasedClaims field that build sends to
   * setJwtBasedClaims and from fills from isJwtBasedClaims().
   */
  public OidcSettingsCfgBuilder withHasJwtBasedClaims(boolean hasJwtBasedClaims) {
    isJwtBasedClaims = hasJwtBasedClaims;
    return this;
  }

  /**
   * Endpoint and URI values are stored as raw strings; nothing here parses or checks them, so a
   * malformed or null value reaches the entity as given.
   */
  public OidcSettingsCfgBuilder withAuthorizationEndpoint(String authorizationEndpoint) {
    this.authorizationEndpoint = authorizationEndpoint;
    return this;
  }

  public OidcSettingsCfgBuilder withTokenEndpoint(String tokenEndpoint) {
    this.tokenEndpoint = tokenEndpoint;
    return this;
  }

  /**
   * These two methods are ordered differently from their fields, which has no effect because each
   * one sets only its own field.
   */
  public OidcSettingsCfgBuilder withUserInfoEndpoint(String userInfoEndpoint) {
    this.userInfoEndpoint = userInfoEndpoint;
    return this;
  }

  public OidcSettingsCfgBuilder withDiscoveryEndpoint(String discoveryEndpoint) {
    this.discoveryEndpoint = discoveryEndpoint;
    return this;
  }

  public OidcSettingsCfgBuilder withJwksUri(String jwksUri) {
    this.jwksUri = jwksUri;
    return this;
  }

  /**
   * Accepts null, which build passes on to setLastFetchedTs.
   */
  public OidcSettingsCfgBuilder withLastFetchedTs(Long lastFetchedTs) {
    this.lastFetchedTs = lastFetchedTs;
    return this;
  }

  /**
   * Stored as any string; no UUID format check happens in the builder.
   */
  public OidcSettingsCfgBuilder withAuthenticationGroupUuid(String authenticationGroupUuid) {
    this.authenticationGroupUuid = authenticationGroupUuid;
    return this;
  }

  public OidcSettingsCfgBuilder withFriendlyName(String friendlyName) {
    this.friendlyName = friendlyName;
    return this;
  }

  public OidcSettingsCfgBuilder withAllowLowercaseUsername(boolean allowLowercaseUsername) {
    this.allowLowercaseUsername = allowLowercaseUsername;
    return this;
  }

  /**
   * autoCreateUsers, autoUpdateUsers, autoUpdateUserGroups and autoReactivateUsers are independent
   * flags, and the builder accepts any combination of them.
   */
  public OidcSettingsCfgBuilder withAutoCreateUsers(boolean autoCreateUsers) {
    this.autoCreateUsers = autoCreateUsers;
    return this;
  }

  public OidcSettingsCfgBuilder withAutoUpdateUsers(boolean autoUpdateUsers) {
    this.autoUpdateUsers = autoUpdateUsers;
    return this;
  }

  public OidcSettingsCfgBuilder withAutoUpdateUserGroups(boolean autoUpdateUserGroups) {
    this.autoUpdateUserGroups = autoUpdateUserGroups;
    return this;
  }

  /**
   * The group settings are independent here: any mix of autoUpdateUserGroups, groupTypeUuid and
   * the two group attribute names can be built, including a set flag with null names.
   */
  public OidcSettingsCfgBuilder withGroupTypeUuid(String groupTypeUuid) {
    this.groupTypeUuid = groupTypeUuid;
    return this;
  }

  public OidcSettingsCfgBuilder withAppianGroupAttributeName(String appianGroupAttributeName) {
    this.appianGroupAttributeName = appianGroupAttributeName;
    return this;
  }

  public OidcSettingsCfgBuilder withGroupMappingAttribute(String groupMappingAttribute) {
    this.groupMappingAttribute = groupMappingAttribute;
    return this;
  }

  /**
   * The attribute setters from here on follow the same pattern, and an empty string is kept as
   * empty rather than turned into null.
   */
  public OidcSettingsCfgBuilder withFirstNameAttribute(String firstNameAttribute) {
    this.firstNameAttribute = firstNameAttribute;
    return this;
  }

  public OidcSettingsCfgBuilder withLastNameAttribute(String lastNameAttribute) {
    this.lastNameAttribute = lastNameAttribute;
    return this;
  }

  public OidcSettingsCfgBuilder withNicknameAttribute(String nicknameAttribute) {
    this.nicknameAttribute = nicknameAttribute;
    return this;
  }

  public OidcSettingsCfgBuilder withEmailAttribute(String emailAttribute) {
    this.emailAttribute = emailAttribute;
    return this;
  }

  public OidcSettingsCfgBuilder withHomePhoneAttribute(String homePhoneAttribute) {
    this.homePhoneAttribute = homePhoneAttribute;
    return this;
  }

  public OidcSettingsCfgBuilder withMobilePhoneAttribute(String mobilePhoneAttribute) {
    this.mobilePhoneAttribute = mobilePhoneAttribute;
    return this;
  }

  public OidcSettingsCfgBuilder withOfficePhoneAttribute(String officePhoneAttribute) {
    this.officePhoneAttribute = officePhoneAttribute;
    return this;
  }

  public OidcSettingsCfgBuilder withAddress1Attribute(String address1Attribute) {
    this.address1Attribute = address1Attribute;
    return this;
  }

  public OidcSettingsCfgBuilder withAddress2Attribute(String address2Attribute) {
    this.address2Attribute = address2Attribute;
    return this;
  }

  public OidcSettingsCfgBuilder withAddress3Attribute(String address3Attribute) {
    this.address3Attribute = address3Attribute;
    return this;
  }

  public OidcSettingsCfgBuilder withCityAttribute(String cityAttribute) {
    this.cityAttribute = cityAttribute;
    return this;
  }

  public OidcSettingsCfgBuilder withStateAttribute(String stateAttribute) {
    this.stateAttribute = stateAttribute;
    return this;
  }

  public OidcSettingsCfgBuilder withZipCodeAttribute(String zipCodeAttribute) {
    this.zipCodeAttribute = zipCodeAttribute;
    return this;
  }

  public OidcSettingsCfgBuilder withCountryAttribute(String countryAttribute) {
    this.countryAttribute = countryAttribute;
    return this;
  }

  /**
   * customField1 to customField10 are ten separate fields rather than an array, and each one is
   * mapped by its own line in build and in from.
   */
  public OidcSettingsCfgBuilder withCustomField1Attribute(String customField1Attribute) {
    this.customField1Attribute = customField1Attribute;
    return this;
  }

  public OidcSettingsCfgBuilder withCustomField2Attribute(String customField2Attribute) {
    this.customField2Attribute = customField2Attribute;
    return this;
  }

  public OidcSettingsCfgBuilder withCustomField3Attribute(String customField3Attribute) {
    this.customField3Attribute = customField3Attribute;
    return this;
  }

  public OidcSettingsCfgBuilder withCustomField4Attribute(String customField4Attribute) {
    this.customField4Attribute = customField4Attribute;
    return this;
  }

  public OidcSettingsCfgBuilder withCustomField5Attribute(String customField5Attribute) {
    this.customField5Attribute = customField5Attribute;
    return this;
  }

  public OidcSettingsCfgBuilder withCustomField6Attribute(String customField6Attribute) {
    this.customField6Attribute = customField6Attribute;
    return this;
  }

  public OidcSettingsCfgBuilder withCustomField7Attribute(String customField7Attribute) {
    this.customField7Attribute = customField7Attribute;
    return this;
  }

  public OidcSettingsCfgBuilder withCustomField8Attribute(String customField8Attribute) {
    this.customField8Attribute = customField8Attribute;
    return this;
  }

  public OidcSettingsCfgBuilder withCustomField9Attribute(String customField9Attribute) {
    this.customField9Attribute = customField9Attribute;
    return this;
  }

  public OidcSettingsCfgBuilder withCustomField10Attribute(String customField10Attribute) {
    this.customField10Attribute = customField10Attribute;
    return this;
  }

  /**
   * Scopes are kept as a single string; nothing here splits it into individual scope values.
   */
  public OidcSettingsCfgBuilder withScopes(String scopes) {
    this.scopes = scopes;
    return this;
  }

  public OidcSettingsCfgBuilder withEndSessionEndpoint(String endSessionEndpoint) {
    this.endSessionEndpoint = endSessionEndpoint;
    return this;
  }

  /**
   * Any int is accepted, including negatives; without a call the priority is 0.
   */
  public OidcSettingsCfgBuilder withPriority(int priority) {
    this.priority = priority;
    return this;
  }

  public OidcSettingsCfgBuilder withDescription(String description) {
    this.description = description;
    return this;
  }

  /**
   * The web and mobile expirations are separate ints with no unit or bound enforced here, and an
   * unset value is 0.
   */
  public OidcSettingsCfgBuilder withRememberMeTokenExpirationWeb(int rememberMeTokenExpirationWeb) {
    this.rememberMeTokenExpirationWeb = rememberMeTokenExpirationWeb;
    return this;
  }

  public OidcSettingsCfgBuilder withRememberMeTokenExpirationMobile(int rememberMeTokenExpirationMobile) {
    this.rememberMeTokenExpirationMobile = rememberMeTokenExpirationMobile;
    return this;
  }

  public OidcSettingsCfgBuilder withAutoReactivateUsers(boolean autoReactivateUsers) {
    this.autoReactivateUsers = autoReactivateUsers;
    return this;
  }

  public OidcSettingsCfgBuilder withRememberIdp(boolean rememberIdp) {
    this.rememberIdp = rememberIdp;
    return this;
  }

  /**
   * Creates a new OidcSettingsCfg on every call and sets all 54 properties from the current
   * fields, unset ones included. Calling build twice therefore gives two distinct entities with
   * equal values. with calls made after build change only the builder's fields, not entities
   * already built.
   */
  public OidcSettingsCfg build() {
    OidcSettingsCfg oidcSettingsCfg = new OidcSettingsCfg();
    oidcSettingsCfg.setId(id);
    oidcSettingsCfg.setClientId(clientId);
    oidcSettingsCfg.setClientSecret(clientSecret);
    oidcSettingsCfg.setIssuerUri(issuerUri);
    oidcSettingsCfg.setUsernameAttribute(usernameAttribute);
    oidcSettingsCfg.setDynamic(isDynamic);
    oidcSettingsCfg.setJwtBasedClaims(isJwtBasedClaims);
    oidcSettingsCfg.setAuthorizationEndpoint(authorizationEndpoint);
    oidcSettingsCfg.setTokenEndpoint(tokenEndpoint);
    oidcSettingsCfg.setDiscoveryEndpoint(discoveryEndpoint);
    oidcSettingsCfg.setUserInfoEndpoint(userInfoEndpoint);
    oidcSettingsCfg.setJwksUri(jwksUri);
    oidcSettingsCfg.setLastFetchedTs(lastFetchedTs);
    oidcSettingsCfg.setAuthenticationGroupUuid(authenticationGroupUuid);
    oidcSettingsCfg.setFriendlyName(friendlyName);
    oidcSettingsCfg.setAllowLowercaseUsername(allowLowercaseUsername);
    oidcSettingsCfg.setAutoCreateUsers(autoCreateUsers);
    oidcSettingsCfg.setAutoUpdateUsers(autoUpdateUsers);
    oidcSettingsCfg.setAutoUpdateUserGroups(autoUpdateUserGroups);
    oidcSettingsCfg.setGroupTypeUuid(groupTypeUuid);
    oidcSettingsCfg.setAppianGroupAttributeName(appianGroupAttributeName);
    oidcSettingsCfg.setGroupMappingAttribute(groupMappingAttribute);
    oidcSettingsCfg.setFirstNameAttribute(firstNameAttribute);
    oidcSettingsCfg.setLastNameAttribute(lastNameAttribute);
    oidcSettingsCfg.setNicknameAttribute(nicknameAttribute);
    oidcSettingsCfg.setEmailAttribute(emailAttribute);
    oidcSettingsCfg.setHomePhoneAttribute(homePhoneAttribute);
    oidcSettingsCfg.setMobilePhoneAttribute(mobilePhoneAttribute);
    oidcSettingsCfg.setOfficePhoneAttribute(officePhoneAttribute);
    oidcSettingsCfg.setAddress1Attribute(address1Attribute);
    oidcSettingsCfg.setAddress2Attribute(address2Attribute);
    oidcSettingsCfg.setAddress3Attribute(address3Attribute);
    oidcSettingsCfg.setCityAttribute(cityAttribute);
    oidcSettingsCfg.setStateAttribute(stateAttribute);
    oidcSettingsCfg.setZipCodeAttribute(zipCodeAttribute);
    oidcSettingsCfg.setCountryAttribute(countryAttribute);
    oidcSettingsCfg.setCustomField1Attribute(customField1Attribute);
    oidcSettingsCfg.setCustomField2Attribute(customField2Attribute);
    oidcSettingsCfg.setCustomField3Attribute(customField3Attribute);
    oidcSettingsCfg.setCustomField4Attribute(customField4Attribute);
    oidcSettingsCfg.setCustomField5Attribute(customField5Attribute);
    oidcSettingsCfg.setCustomField6Attribute(customField6Attribute);
    oidcSettingsCfg.setCustomField7Attribute(customField7Attribute);
    oidcSettingsCfg.setCustomField8Attribute(customField8Attribute);
    oidcSettingsCfg.setCustomField9Attribute(customField9Attribute);
    oidcSettingsCfg.setCustomField10Attribute(customField10Attribute);
    oidcSettingsCfg.setScopes(scopes);
    oidcSettingsCfg.setEndSessionEndpoint(endSessionEndpoint);
    oidcSettingsCfg.setPriority(priority);
    oidcSettingsCfg.setDescription(description);
    oidcSettingsCfg.setRememberMeTokenExpirationWeb(rememberMeTokenExpirationWeb);
    oidcSettingsCfg.setRememberMeTokenExpirationMobile(rememberMeTokenExpirationMobile);
    oidcSettingsCfg.setAutoReactivateUsers(autoReactivateUsers);
    oidcSettingsCfg.setRememberIdp(rememberIdp);
    return oidcSettingsCfg;
  }

  /**
   * Copies every property of the given entity, including id and clientSecret, into a new builder
   * and leaves the entity itself as it is. For example, from(cfg).withPriority(2).build() returns
   * a second entity equal to cfg except for priority, and it still carries cfg's id unless withId
   * is also called. A null argument throws NullPointerException at the first getter call.
   */
  public static OidcSettingsCfgBuilder from(OidcSettingsCfg oidcSettingsCfg) {
    return anOidcSettingsCfg()
      .withId(oidcSettingsCfg.getId())
      .withClientId(oidcSettingsCfg.getClientId())
      .withClientSecret(oidcSettingsCfg.getClientSecret())
      .withIssuerUri(oidcSettingsCfg.getIssuerUri())
      .withUsernameAttribute(oidcSettingsCfg.getUsernameAttribute())
      .withIsDynamic(oidcSettingsCfg.isDynamic())
      .withHasJwtBasedClaims(oidcSettingsCfg.isJwtBasedClaims())
      .withAuthorizationEndpoint(oidcSettingsCfg.getAuthorizationEndpoint())
      .withTokenEndpoint(oidcSettingsCfg.getTokenEndpoint())
      .withUserInfoEndpoint(oidcSettingsCfg.getUserInfoEndpoint())
      .withDiscoveryEndpoint(oidcSettingsCfg.getDiscoveryEndpoint())
      .withJwksUri(oidcSettingsCfg.getJwksUri())
      .withLastFetchedTs(oidcSettingsCfg.getLastFetchedTs())
      .withAuthenticationGroupUuid(oidcSettingsCfg.getAuthenticationGroupUuid())
      .withFriendlyName(oidcSettingsCfg.getFriendlyName())
      .withAllowLowercaseUsername(oidcSettingsCfg.isAllowLowercaseUsername())
      .withAutoCreateUsers(oidcSettingsCfg.isAutoCreateUsers())
      .withAutoUpdateUsers(oidcSettingsCfg.isAutoUpdateUsers())
      .withAutoUpdateUserGroups(oidcSettingsCfg.isAutoUpdateUserGroups())
      .withGroupTypeUuid(oidcSettingsCfg.getGroupTypeUuid())
      .withAppianGroupAttributeName(oidcSettingsCfg.getAppianGroupAttributeName())
      .withGroupMappingAttribute(oidcSettingsCfg.getGroupMappingAttribute())
      .withFirstNameAttribute(oidcSettingsCfg.getFirstNameAttribute())
      .withLastNameAttribute(oidcSettingsCfg.getLastNameAttribute())
      .withNicknameAttribute(oidcSettingsCfg.getNicknameAttribute())
      .withEmailAttribute(oidcSettingsCfg.getEmailAttribute())
      .withHomePhoneAttribute(oidcSettingsCfg.getHomePhoneAttribute())
      .withMobilePhoneAttribute(oidcSettingsCfg.getMobilePhoneAttribute())
      .withOfficePhoneAttribute(oidcSettingsCfg.getOfficePhoneAttribute())
      .withAddress1Attribute(oidcSettingsCfg.getAddress1Attribute())
      .withAddress2Attribute(oidcSettingsCfg.getAddress2Attribute())
      .withAddress3Attribute(oidcSettingsCfg.getAddress3Attribute())
      .withCityAttribute(oidcSettingsCfg.getCityAttribute())
      .withStateAttribute(oidcSettingsCfg.getStateAttribute())
      .withZipCodeAttribute(oidcSettingsCfg.getZipCodeAttribute())
      .withCountryAttribute(oidcSettingsCfg.getCountryAttribute())
      .withCustomField1Attribute(oidcSettingsCfg.getCustomField1Attribute())
      .withCustomField2Attribute(oidcSettingsCfg.getCustomField2Attribute())
      .withCustomField3Attribute(oidcSettingsCfg.getCustomField3Attribute())
      .withCustomField4Attribute(oidcSettingsCfg.getCustomField4Attribute())
      .withCustomField5Attribute(oidcSettingsCfg.getCustomField5Attribute())
      .withCustomField6Attribute(oidcSettingsCfg.getCustomField6Attribute())
      .withCustomField7Attribute(oidcSettingsCfg.getCustomField7Attribute())
      .withCustomField8Attribute(oidcSettingsCfg.getCustomField8Attribute())
      .withCustomField9Attribute(oidcSettingsCfg.getCustomField9Attribute())
      .withCustomField10Attribute(oidcSettingsCfg.getCustomField10Attribute())
      .withScopes(oidcSettingsCfg.getScopes())
      .withEndSessionEndpoint(oidcSettingsCfg.getEndSessionEndpoint())
      .withPriority(oidcSettingsCfg.getPriority())
      .withDescription(oidcSettingsCfg.getDescription())
      .withRememberMeTokenExpirationWeb(oidcSettingsCfg.getRememberMeTokenExpirationWeb())
      .withRememberMeTokenExpirationMobile(oidcSettingsCfg.getRememberMeTokenExpirationMobile())
      .withAutoReactivateUsers(oidcSettingsCfg.isAutoReactivateUsers())
      .withRememberIdp(oidcSettingsCfg.isRememberIdp());
  }
}
