package com.torneno.security.external;

/**
 * Represents the identifying attributes of a third party credential store, as well
 * as the particular values for a given user. 
 * 
 * Individual entries can be looked up via their keys.
 */
public interface ThirdPartyCredentials extends Iterable<SecuredAttributeValue>{

  /**
   * @param key Unique identifier of credential, see {@link SecuredAttribute#key}
   * @return Stored credential, null if DNE.
   */
  public SecuredAttributeValue get(String key);
  
  /**
   * In some cases, some values for the third party credentials cannot be retrieved. This will be true if ANY value
   * could not be retrieved. In other words, if this is true, some values may be incorrect.
   * 
   * @return true if an error occurred retrieving credentials from the third party store
   */
  boolean errorOccurredRetrievingValues();
}
