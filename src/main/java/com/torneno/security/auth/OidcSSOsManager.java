package com.torneno.security.auth;

import java.util.List;
import java.util.Set;

/**
 * Manages SSO-specific administration query and set methods.
 */

public interface OidcSSOsManager {
	/**
	 * Removes oidc setting from default sign-in idp setting.
	 * 
	 * @return  true if default sign-in idp is updated, false otherwise.
	 */
    boolean removeOidcAsDefaultSignInIdp();
    
    /**
     * Checks whether oidc setting is the default sign-in idp.
     * 
     * @return  true if the default sign-in idp is set to oidc, false otherwise.
     */
    boolean isOidcDefaultSignInIdp();
    
    /**
     * Checks whether default sign-in idp setting is blank.
     * 
     * @return  true if the default sign-in idp setting is blank, false otherwise.
     */
    boolean isDefaultSignInIdpNotSet();
    
    /**
     * Checks whether the link should lead to self-selection page.
     * It is only true when default sign-in idp is not set and at least one another idp is enabled.
     * 
     * @return  whether the link should lead to self-selection page
     */
    boolean shouldUseSelfSelectionPage();
    
    /**
     * Removes oidc from the self-selection links. 
     * It checks the self-selection setting stored in aaSettings info and removes the oidc setting from it. 
     */
    void removeOidcAsSelfSelectionLink();
    
    /**
     * Checks whether oidc is unselected from the self-selection page.
     *
     * @param shouldDisableOidc true if the Oidc checkbox will be unselected for the self-selection page
     * @param selfSelectionLinks  set of idps to be selected for the self-selection page
     * @return  true if the self-selection setting is being changed from true to false, false otherwise
     */
    boolean checkAndRemoveOidcFromSelfSelectionLinks(boolean shouldDisableOidc, Set<String> selfSelectionLinks);
    
    /** 
     * Sets oidc setting as default sign-in idp setting.
     * 
     * @param friendlyName  friendly name to be set as default sign-in idp setting. 
     * 						It can be "oidc" in this case.
     */
    void setOidcAsDefaultSignInIdp(String friendlyName);
    
    /**
     * Disables saml.
     */
    void disableSaml();
    

    /**
     * Gets default sign-in idp setting.
     * 
     * @return  default sign-in idp friendly name.
     */
    String getDefaultSignInIdp();
    
    /**
     * Gets list of Saml provider setting uuids.
     * 
     * @return  list of Saml provider setting uuids
     */
    List<String> getSamlSettingsGroupUuids();
    
    /**
     * Gets group uuid with which mfa is enabled.
     * Every oidc settings are either enabled or disabled with mfa at the same time 
     * so it will always return the same group uuid for oidcSettings. 
     * 
     * @return  group uuid with which mfa is enabled
     */
    String getMfaGroupUuid();
}
