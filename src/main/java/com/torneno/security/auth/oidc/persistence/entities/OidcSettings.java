/*
 * Read-only view of one OIDC provider's stored configuration: client credentials, issuer and
 * endpoint URIs, names of attributes mapped onto user profile fields, user provisioning and
 * group-sync switches, scopes, priority, description and remember-me expirations. No setters are
 * declared, and copy() yields another instance of the same interface.
 */
package com.torneno.security.auth.oidc.persistence.entities;

public interface OidcSettings {
    /**
     * Snake-case key for the friendly-name field, held as a shared constant instead of a repeated
     * literal.
     */
    public static final String FRIENDLY_NAME_KEY = "friendly_name";
    
    /**
     * Boxed Long, so a null id is possible.
     */
    public Long getId();

    public String getClientId();

    public String getClientSecret();

    public String getIssuerUri();

    public String getUsernameAttribute();

    public boolean isDynamic();

    public boolean isJwtBasedClaims();

    public String getAuthorizationEndpoint();

    public String getDiscoveryEndpoint();

    public String getTokenEndpoint();

    public String getUserInfoEndpoint();

    public String getJwksUri();

    /**
     * Boxed Long as well, so this timestamp may be null.
     */
    public Long getLastFetchedTs();

    public String getAuthenticationGroupUuid();

    public String getFriendlyName();

    public boolean isAllowLowercaseUsername();

    public boolean isAutoCreateUsers();

    public boolean isAutoUpdateUsers();

    public boolean isAutoUpdateUserGroups();

    public String getGroupTypeUuid();

    public String getAppianGroupAttributeName();

    public String getGroupMappingAttribute();

    /**
     * This getter and the ones after it, through custom field 10, each give the attribute name
     * used for one user profile field.
     */
    public String getFirstNameAttribute();

    public String getLastNameAttribute();

    public String getNicknameAttribute();

    public String getEmailAttribute();

    public String getHomePhoneAttribute();

    public String getMobilePhoneAttribute();

    public String getOfficePhoneAttribute();

    public String getAddress1Attribute();

    public String getAddress2Attribute();

    public String getAddress3Attribute();

    public String getCityAttribute();

    public String getStateAttribute();

    public String getZipCodeAttribute();

    public String getCountryAttribute();

    public String getCustomField1Attribute();

    public String getCustomField2Attribute();

    public String getCustomField3Attribute();

    public String getCustomField4Attribute();

    public String getCustomField5Attribute();

    public String getCustomField6Attribute();

    public String getCustomField7Attribute();

    public String getCustomField8Attribute();

    public String getCustomField9Attribute();

    public String getCustomField10Attribute();

    /**
     * A single string; OidcCommon.parseScopes can split such a string on whitespace into separate
     * scopes.
     */
    public String getScopes();

    public String getEndSessionEndpoint();

    public int getPriority();

    public String getDescription();

    /**
     * Both expirations are plain ints, and no unit is declared here.
     */
    public int getRememberMeTokenExpirationWeb();

    public int getRememberMeTokenExpirationMobile();

    public boolean isAutoReactivateUsers();

    public boolean isRememberIdp();

    /**
     * Returns another OidcSettings instance; whether nested values are shared depends on the
     * implementation.
     */
    OidcSettings copy();
}
