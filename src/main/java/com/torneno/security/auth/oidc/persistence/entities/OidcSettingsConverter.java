/*
 * Builds each object by calling every getter of the source and the matching setter of a fresh
 * target, one line per column. The converter holds no state, so one instance can serve any number
 * of calls. convertOidcSettingsToDto reads through the OidcSettings interface and so takes any
 * implementation, while convertDtoToOidcSettings builds a new JPA entity. Neither direction has a
 * line for the audit info, and neither method checks for a null source.
 */
package com.torneno.security.auth.oidc.persistence.entities;

import com.torneno.type.cdt.OidcSettingsDto;

/**
 * Copies OIDC settings between the stored entity and the CDT the expression functions use, field
 * by field. The id is kept both ways (the service tells new settings from changed ones by it), and
 * the client secret is copied as it is (it arrives encrypted in the CDT and is stored so).
 */
public class OidcSettingsConverter {

  /**
   * A null settings argument throws NullPointerException at the first getter; every field, null or
   * not, is passed across as read.
   */
  public OidcSettingsDto convertOidcSettingsToDto(OidcSettings settings) {
    OidcSettingsDto dto = new OidcSettingsDto();
    dto.setId(settings.getId());
    dto.setClientId(settings.getClientId());
    dto.setClientSecret(settings.getClientSecret());
    dto.setIssuerUri(settings.getIssuerUri());
    dto.setUsernameAttribute(settings.getUsernameAttribute());
    dto.setDynamic(settings.isDynamic());
    dto.setJwtBasedClaims(settings.isJwtBasedClaims());
    dto.setAuthorizationEndpoint(settings.getAuthorizationEndpoint());
    dto.setTokenEndpoint(settings.getTokenEndpoint());
    dto.setDiscoveryEndpoint(settings.getDiscoveryEndpoint());
    dto.setUserInfoEndpoint(settings.getUserInfoEndpoint());
    dto.setJwksUri(settings.getJwksUri());
    dto.setLastFetchedTs(settings.getLastFetchedTs());
    dto.setAuthenticationGroupUuid(settings.getAuthenticationGroupUuid());
    dto.setFriendlyName(settings.getFriendlyName());
    dto.setAllowLowercaseUsername(settings.isAllowLowercaseUsername());
    dto.setAutoCreateUsers(settings.isAutoCreateUsers());
    dto.setAutoUpdateUsers(settings.isAutoUpdateUsers());
    dto.setAutoUpdateUserGroups(settings.isAutoUpdateUserGroups());
    dto.setGroupTypeUuid(settings.getGroupTypeUuid());
    dto.setAppianGroupAttributeName(settings.getAppianGroupAttributeName());
    dto.setGroupMappingAttribute(settings.getGroupMappingAttribute());
    dto.setFirstNameAttribute(settings.getFirstNameAttribute());
    dto.setLastNameAttribute(settings.getLastNameAttribute());
    dto.setNicknameAttribute(settings.getNicknameAttribute());
    dto.setEmailAttribute(settings.getEmailAttribute());
    dto.setHomePhoneAttribute(settings.getHomePhoneAttribute());
    dto.setMobilePhoneAttribute(settings.getMobilePhoneAttribute());
    dto.setOfficePhoneAttribute(settings.getOfficePhoneAttribute());
    dto.setAddress1Attribute(settings.getAddress1Attribute());
    dto.setAddress2Attribute(settings.getAddress2Attribute());
    dto.setAddress3Attribute(settings.getAddress3Attribute());
    dto.setCityAttribute(settings.getCityAttribute());
    dto.setStateAttribute(settings.getStateAttribute());
    dto.setZipCodeAttribute(settings.getZipCodeAttribute());
    dto.setCountryAttribute(settings.getCountryAttribute());
    dto.setCustomField1Attribute(settings.getCustomField1Attribute());
    dto.setCustomField2Attribute(settings.getCustomField2Attribute());
    dto.setCustomField3Attribute(settings.getCustomField3Attribute());
    dto.setCustomField4Attribute(settings.getCustomField4Attribute());
    dto.setCustomField5Attribute(settings.getCustomField5Attribute());
    dto.setCustomField6Attribute(settings.getCustomField6Attribute());
    dto.setCustomField7Attribute(settings.getCustomField7Attribute());
    dto.setCustomField8Attribute(settings.getCustomField8Attribute());
    dto.setCustomField9Attribute(settings.getCustomField9Attribute());
    dto.setCustomField10Attribute(settings.getCustomField10Attribute());
    dto.setScopes(settings.getScopes());
    dto.setEndSessionEndpoint(settings.getEndSessionEndpoint());
    // Priority and the two expiration values are ints on the entity, so a stored row always gives
    // the CDT a number for them, 0 when unset.
    dto.setPriority(settings.getPriority());
    dto.setDescription(settings.getDescription());
    dto.setRememberMeTokenExpirationWeb(settings.getRememberMeTokenExpirationWeb());
    dto.setRememberMeTokenExpirationMobile(settings.getRememberMeTokenExpirationMobile());
    dto.setAutoReactivateUsers(settings.isAutoReactivateUsers());
    dto.setRememberIdp(settings.isRememberIdp());
    // The CDT gets the same values but no audit info, so the created and updated stamps do not
    // reach the expression side.
    return dto;
  }

  /**
   * Always an OidcSettingsCfg.
   */
  public OidcSettings convertDtoToOidcSettings(OidcSettingsDto dto) {
    // A fresh entity, so it carries a new empty AuditInfo rather than the stored row's stamps; a
    // null dto throws NullPointerException at the next line.
    OidcSettingsCfg cfg = new OidcSettingsCfg();
    // The id is whatever the CDT holds, with no check here that such a row exists.
    cfg.setId(dto.getId());
    cfg.setClientId(dto.getClientId());
    cfg.setClientSecret(dto.getClientSecret());
    cfg.setIssuerUri(dto.getIssuerUri());
    cfg.setUsernameAttribute(dto.getUsernameAttribute());
    cfg.setDynamic(dto.isDynamic());
    cfg.setJwtBasedClaims(dto.isJwtBasedClaims());
    cfg.setAuthorizationEndpoint(dto.getAuthorizationEndpoint());
    cfg.setTokenEndpoint(dto.getTokenEndpoint());
    cfg.setDiscoveryEndpoint(dto.getDiscoveryEndpoint());
    cfg.setUserInfoEndpoint(dto.getUserInfoEndpoint());
    cfg.setJwksUri(dto.getJwksUri());
    // The timestamp comes back from the CDT too, so saving the result writes the CDT's value for
    // it.
    cfg.setLastFetchedTs(dto.getLastFetchedTs());
    cfg.setAuthenticationGroupUuid(dto.getAuthenticationGroupUuid());
    // Taken as given: no trimming and no uniqueness check happen here, even though the entity
    // marks the column unique.
    cfg.setFriendlyName(dto.getFriendlyName());
    cfg.setAllowLowercaseUsername(dto.isAllowLowercaseUsername());
    cfg.setAutoCreateUsers(dto.isAutoCreateUsers());
    cfg.setAutoUpdateUsers(dto.isAutoUpdateUsers());
    cfg.setAutoUpdateUserGroups(dto.isAutoUpdateUserGroups());
    cfg.setGroupTypeUuid(dto.getGroupTypeUuid());
    cfg.setAppianGroupAttributeName(dto.getAppianGroupAttributeName());
    cfg.setGroupMappingAttribute(dto.getGroupMappingAttribute());
    cfg.setFirstNameAttribute(dto.getFirstNameAttribute());
    cfg.setLastNameAttribute(dto.getLastNameAttribute());
    cfg.setNicknameAttribute(dto.getNicknameAttribute());
    cfg.setEmailAttribute(dto.getEmailAttribute());
    cfg.setHomePhoneAttribute(dto.getHomePhoneAttribute());
    cfg.setMobilePhoneAttribute(dto.getMobilePhoneAttribute());
    cfg.setOfficePhoneAttribute(dto.getOfficePhoneAttribute());
    cfg.setAddress1Attribute(dto.getAddress1Attribute());
    cfg.setAddress2Attribute(dto.getAddress2Attribute());
    cfg.setAddress3Attribute(dto.getAddress3Attribute());
    cfg.setCityAttribute(dto.getCityAttribute());
    cfg.setStateAttribute(dto.getStateAttribute());
    cfg.setZipCodeAttribute(dto.getZipCodeAttribute());
    cfg.setCountryAttribute(dto.getCountryAttribute());
    cfg.setCustomField1Attribute(dto.getCustomField1Attribute());
    cfg.setCustomField2Attribute(dto.getCustomField2Attribute());
    cfg.setCustomField3Attribute(dto.getCustomField3Attribute());
    cfg.setCustomField4Attribute(dto.getCustomField4Attribute());
    cfg.setCustomField5Attribute(dto.getCustomField5Attribute());
    cfg.setCustomField6Attribute(dto.getCustomField6Attribute());
    cfg.setCustomField7Attribute(dto.getCustomField7Attribute());
    cfg.setCustomField8Attribute(dto.getCustomField8Attribute());
    cfg.setCustomField9Attribute(dto.getCustomField9Attribute());
    cfg.setCustomField10Attribute(dto.getCustomField10Attribute());
    cfg.setScopes(dto.getScopes());
    cfg.setEndSessionEndpoint(dto.getEndSessionEndpoint());
    // Copied unchanged; the converter neither renumbers priorities nor looks for clashes with
    // other settings.
    cfg.setPriority(dto.getPriority());
    cfg.setDescription(dto.getDescription());
    cfg.setRememberMeTokenExpirationWeb(dto.getRememberMeTokenExpirationWeb());
    cfg.setRememberMeTokenExpirationMobile(dto.getRememberMeTokenExpirationMobile());
    cfg.setAutoReactivateUsers(dto.isAutoReactivateUsers());
    // The last field; a column added to the entity and the CDT needs a line in both methods, since
    // nothing here copies fields by reflection.
    cfg.setRememberIdp(dto.isRememberIdp());
    return cfg;
  }
}
