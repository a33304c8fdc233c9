// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.type.cdt;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.value.TvFacade;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The OIDC settings data type (OidcSettingsDto). Fields are named as the OidcSettings properties;
 * read from a dictionary or record typed value, written back as a record value.
 */
public class OidcSettingsDto {
    public static final String TYPE_NAME = "OidcSettingsDto";
    static final String[] FIELD_NAMES = {"id", "clientId", "clientSecret", "issuerUri", "usernameAttribute", "dynamic", "jwtBasedClaims", "authorizationEndpoint", "discoveryEndpoint", "tokenEndpoint", "userInfoEndpoint", "jwksUri", "lastFetchedTs", "authenticationGroupUuid", "friendlyName", "allowLowercaseUsername", "autoCreateUsers", "autoUpdateUsers", "autoUpdateUserGroups", "groupTypeUuid", "appianGroupAttributeName", "groupMappingAttribute", "firstNameAttribute", "lastNameAttribute", "nicknameAttribute", "emailAttribute", "homePhoneAttribute", "mobilePhoneAttribute", "officePhoneAttribute", "address1Attribute", "address2Attribute", "address3Attribute", "cityAttribute", "stateAttribute", "zipCodeAttribute", "countryAttribute", "customField1Attribute", "customField2Attribute", "customField3Attribute", "customField4Attribute", "customField5Attribute", "customField6Attribute", "customField7Attribute", "customField8Attribute", "customField9Attribute", "customField10Attribute", "scopes", "endSessionEndpoint", "priority", "description", "rememberMeTokenExpirationWeb", "rememberMeTokenExpirationMobile", "autoReactivateUsers", "rememberIdp"};

    private final Map<String, Object> fields = new LinkedHashMap<>();

    public OidcSettingsDto() {
    }

    public OidcSettingsDto(TypedValue typedValue, ExtendedDataTypeProvider extendedDataTypeProvider) {
        TvFacade facade = TvFacade.create(typedValue, extendedDataTypeProvider);
        for (String name : FIELD_NAMES) {
            Object v = facade.valAt(name).value();
            if (v != null) {
                fields.put(name, v);
            }
        }
    }

    /** A record value of this type with every field. */
    public Value<Record> toValue() {
        Map<String, Object> all = new LinkedHashMap<>();
        for (String name : FIELD_NAMES) {
            all.put(name, fields.get(name));
        }
        return Type.RECORD.valueOf(new Record(TYPE_NAME, all));
    }

    public Long getId() {
        return toLong("id");
    }

    public void setId(Long id) {
        fields.put("id", id);
    }

    public String getClientId() {
        return string("clientId");
    }

    public void setClientId(String clientId) {
        fields.put("clientId", clientId);
    }

    public String getClientSecret() {
        return string("clientSecret");
    }

    public void setClientSecret(String clientSecret) {
        fields.put("clientSecret", clientSecret);
    }

    public String getIssuerUri() {
        return string("issuerUri");
    }

    public void setIssuerUri(String issuerUri) {
        fields.put("issuerUri", issuerUri);
    }

    public String getUsernameAttribute() {
        return string("usernameAttribute");
    }

    public void setUsernameAttribute(String usernameAttribute) {
        fields.put("usernameAttribute", usernameAttribute);
    }

    public boolean isDynamic() {
        return bool("dynamic");
    }

    public void setDynamic(boolean dynamic) {
        fields.put("dynamic", dynamic);
    }

    public boolean isJwtBasedClaims() {
        return bool("jwtBasedClaims");
    }

    public void setJwtBasedClaims(boolean jwtBasedClaims) {
        fields.put("jwtBasedClaims", jwtBasedClaims);
    }

    public String getAuthorizationEndpoint() {
        return string("authorizationEndpoint");
    }

    public void setAuthorizationEndpoint(String authorizationEndpoint) {
        fields.put("authorizationEndpoint", authorizationEndpoint);
    }

    public String getDiscoveryEndpoint() {
        return string("discoveryEndpoint");
    }

    public void setDiscoveryEndpoint(String discoveryEndpoint) {
        fields.put("discoveryEndpoint", discoveryEndpoint);
    }

    public String getTokenEndpoint() {
        return string("tokenEndpoint");
    }

    public void setTokenEndpoint(String tokenEndpoint) {
        fields.put("tokenEndpoint", tokenEndpoint);
    }

    public String getUserInfoEndpoint() {
        return string("userInfoEndpoint");
    }

    public void setUserInfoEndpoint(String userInfoEndpoint) {
        fields.put("userInfoEndpoint", userInfoEndpoint);
    }

    public String getJwksUri() {
        return string("jwksUri");
    }

    public void setJwksUri(String jwksUri) {
        fields.put("jwksUri", jwksUri);
    }

    public Long getLastFetchedTs() {
        return toLong("lastFetchedTs");
    }

    public void setLastFetchedTs(Long lastFetchedTs) {
        fields.put("lastFetchedTs", lastFetchedTs);
    }

    public String getAuthenticationGroupUuid() {
        return string("authenticationGroupUuid");
    }

    public void setAuthenticationGroupUuid(String authenticationGroupUuid) {
        fields.put("authenticationGroupUuid", authenticationGroupUuid);
    }

    public String getFriendlyName() {
        return string("friendlyName");
    }

    public void setFriendlyName(String friendlyName) {
        fields.put("friendlyName", friendlyName);
    }

    public boolean isAllowLowercaseUsername() {
        return bool("allowLowercaseUsername");
    }

    public void setAllowLowercaseUsername(boolean allowLowercaseUsername) {
        fields.put("allowLowercaseUsername", allowLowercaseUsername);
    }

    public boolean isAutoCreateUsers() {
        return bool("autoCreateUsers");
    }

    public void setAutoCreateUsers(boolean autoCreateUsers) {
        fields.put("autoCreateUsers", autoCreateUsers);
    }

    public boolean isAutoUpdateUsers() {
        return bool("autoUpdateUsers");
    }

    public void setAutoUpdateUsers(boolean autoUpdateUsers) {
        fields.put("autoUpdateUsers", autoUpdateUsers);
    }

    public boolean isAutoUpdateUserGroups() {
        return bool("autoUpdateUserGroups");
    }

    public void setAutoUpdateUserGroups(boolean autoUpdateUserGroups) {
        fields.put("autoUpdateUserGroups", autoUpdateUserGroups);
    }

    public String getGroupTypeUuid() {
        return string("groupTypeUuid");
    }

    public void setGroupTypeUuid(String groupTypeUuid) {
        fields.put("groupTypeUuid", groupTypeUuid);
    }

    public String getAppianGroupAttributeName() {
        return string("appianGroupAttributeName");
    }

    public void setAppianGroupAttributeName(String appianGroupAttributeName) {
        fields.put("appianGroupAttributeName", appianGroupAttributeName);
    }

    public String getGroupMappingAttribute() {
        return string("groupMappingAttribute");
    }

    public void setGroupMappingAttribute(String groupMappingAttribute) {
        fields.put("groupMappingAttribute", groupMappingAttribute);
    }

    public String getFirstNameAttribute() {
        return string("firstNameAttribute");
    }

    public void setFirstNameAttribute(String firstNameAttribute) {
        fields.put("firstNameAttribute", firstNameAttribute);
    }

    public String getLastNameAttribute() {
        return string("lastNameAttribute");
    }

    public void setLastNameAttribute(String lastNameAttribute) {
        fields.put("lastNameAttribute", lastNameAttribute);
    }

    public String getNicknameAttribute() {
        return string("nicknameAttribute");
    }

    public void setNicknameAttribute(String nicknameAttribute) {
        fields.put("nicknameAttribute", nicknameAttribute);
    }

    public String getEmailAttribute() {
        return string("emailAttribute");
    }

    public void setEmailAttribute(String emailAttribute) {
        fields.put("emailAttribute", emailAttribute);
    }

    public String getHomePhoneAttribute() {
        return string("homePhoneAttribute");
    }

    public void setHomePhoneAttribute(String homePhoneAttribute) {
        fields.put("homePhoneAttribute", homePhoneAttribute);
    }

    public String getMobilePhoneAttribute() {
        return string("mobilePhoneAttribute");
    }

    public void setMobilePhoneAttribute(String mobilePhoneAttribute) {
        fields.put("mobilePhoneAttribute", mobilePhoneAttribute);
    }

    public String getOfficePhoneAttribute() {
        return string("officePhoneAttribute");
    }

    public void setOfficePhoneAttribute(String officePhoneAttribute) {
        fields.put("officePhoneAttribute", officePhoneAttribute);
    }

    public String getAddress1Attribute() {
        return string("address1Attribute");
    }

    public void setAddress1Attribute(String address1Attribute) {
        fields.put("address1Attribute", address1Attribute);
    }

    public String getAddress2Attribute() {
        return string("address2Attribute");
    }

    public void setAddress2Attribute(String address2Attribute) {
        fields.put("address2Attribute", address2Attribute);
    }

    public String getAddress3Attribute() {
        return string("address3Attribute");
    }

    public void setAddress3Attribute(String address3Attribute) {
        fields.put("address3Attribute", address3Attribute);
    }

    public String getCityAttribute() {
        return string("cityAttribute");
    }

    public void setCityAttribute(String cityAttribute) {
        fields.put("cityAttribute", cityAttribute);
    }

    public String getStateAttribute() {
        return string("stateAttribute");
    }

    public void setStateAttribute(String stateAttribute) {
        fields.put("stateAttribute", stateAttribute);
    }

    public String getZipCodeAttribute() {
        return string("zipCodeAttribute");
    }

    public void setZipCodeAttribute(String zipCodeAttribute) {
        fields.put("zipCodeAttribute", zipCodeAttribute);
    }

    public String getCountryAttribute() {
        return string("countryAttribute");
    }

    public void setCountryAttribute(String countryAttribute) {
        fields.put("countryAttribute", countryAttribute);
    }

    public String getCustomField1Attribute() {
        return string("customField1Attribute");
    }

    public void setCustomField1Attribute(String customField1Attribute) {
        fields.put("customField1Attribute", customField1Attribute);
    }

    public String getCustomField2Attribute() {
        return string("customField2Attribute");
    }

    public void setCustomField2Attribute(String customField2Attribute) {
        fields.put("customField2Attribute", customField2Attribute);
    }

    public String getCustomField3Attribute() {
        return string("customField3Attribute");
    }

    public void setCustomField3Attribute(String customField3Attribute) {
        fields.put("customField3Attribute", customField3Attribute);
    }

    public String getCustomField4Attribute() {
        return string("customField4Attribute");
    }

    public void setCustomField4Attribute(String customField4Attribute) {
        fields.put("customField4Attribute", customField4Attribute);
    }

    public String getCustomField5Attribute() {
        return string("customField5Attribute");
    }

    public void setCustomField5Attribute(String customField5Attribute) {
        fields.put("customField5Attribute", customField5Attribute);
    }

    public String getCustomField6Attribute() {
        return string("customField6Attribute");
    }

    public void setCustomField6Attribute(String customField6Attribute) {
        fields.put("customField6Attribute", customField6Attribute);
    }

    public String getCustomField7Attribute() {
        return string("customField7Attribute");
    }

    public void setCustomField7Attribute(String customField7Attribute) {
        fields.put("customField7Attribute", customField7Attribute);
    }

    public String getCustomField8Attribute() {
        return string("customField8Attribute");
    }

    public void setCustomField8Attribute(String customField8Attribute) {
        fields.put("customField8Attribute", customField8Attribute);
    }

    public String getCustomField9Attribute() {
        return string("customField9Attribute");
    }

    public void setCustomField9Attribute(String customField9Attribute) {
        fields.put("customField9Attribute", customField9Attribute);
    }

    public String getCustomField10Attribute() {
        return string("customField10Attribute");
    }

    public void setCustomField10Attribute(String customField10Attribute) {
        fields.put("customField10Attribute", customField10Attribute);
    }

    public String getScopes() {
        return string("scopes");
    }

    public void setScopes(String scopes) {
        fields.put("scopes", scopes);
    }

    public String getEndSessionEndpoint() {
        return string("endSessionEndpoint");
    }

    public void setEndSessionEndpoint(String endSessionEndpoint) {
        fields.put("endSessionEndpoint", endSessionEndpoint);
    }

    public int getPriority() {
        return toInt("priority");
    }

    public void setPriority(int priority) {
        fields.put("priority", priority);
    }

    public String getDescription() {
        return string("description");
    }

    public void setDescription(String description) {
        fields.put("description", description);
    }

    public int getRememberMeTokenExpirationWeb() {
        return toInt("rememberMeTokenExpirationWeb");
    }

    public void setRememberMeTokenExpirationWeb(int rememberMeTokenExpirationWeb) {
        fields.put("rememberMeTokenExpirationWeb", rememberMeTokenExpirationWeb);
    }

    public int getRememberMeTokenExpirationMobile() {
        return toInt("rememberMeTokenExpirationMobile");
    }

    public void setRememberMeTokenExpirationMobile(int rememberMeTokenExpirationMobile) {
        fields.put("rememberMeTokenExpirationMobile", rememberMeTokenExpirationMobile);
    }

    public boolean isAutoReactivateUsers() {
        return bool("autoReactivateUsers");
    }

    public void setAutoReactivateUsers(boolean autoReactivateUsers) {
        fields.put("autoReactivateUsers", autoReactivateUsers);
    }

    public boolean isRememberIdp() {
        return bool("rememberIdp");
    }

    public void setRememberIdp(boolean rememberIdp) {
        fields.put("rememberIdp", rememberIdp);
    }

    private String string(String name) {
        Object v = fields.get(name);
        return v == null ? null : v.toString();
    }

    private Long toLong(String name) {
        Object v = fields.get(name);
        return v == null ? null : v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString().trim());
    }

    private int toInt(String name) {
        Object v = fields.get(name);
        return v == null ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
    }

    private boolean bool(String name) {
        Object v = fields.get(name);
        return v != null && Type.BOOLEAN_TRUE.equals(Type.BOOLEAN.valueOf(v).getValue());
    }

    @Override
    public String toString() {
        return TYPE_NAME + fields;
    }
}
