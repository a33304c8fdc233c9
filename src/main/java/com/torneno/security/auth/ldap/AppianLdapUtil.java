package com.torneno.security.auth.ldap;

import com.google.common.base.Strings;
import com.sun.jndi.ldap.LdapURL;

import javax.naming.NamingException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

public final class AppianLdapUtil {

  private AppianLdapUtil() {
  }

  /**
   * Joined URLs are stored as one string; split() treats this value as a regex, so it must keep no
   * regex metacharacters.
   */
  public static final String LDAP_MULTIPLE_SERVER_URL_SEPARATOR = "@!urlseparator!@";

  public static String joinMultipleServerUrls(String[] serverUrls) {
    return StringUtils.join(serverUrls, LDAP_MULTIPLE_SERVER_URL_SEPARATOR);
  }

  public static String[] splitMultipleServerUrls(String serverUrls) {
    // Null or empty input yields an empty array rather than a one-element array holding "".
    if (Strings.isNullOrEmpty(serverUrls)) {
      return new String[0];
    }
    return serverUrls.split(LDAP_MULTIPLE_SERVER_URL_SEPARATOR);
  }

  /**
   * @param serverUrl format: 'ldap://example.com:389/dc=example,dc=com'
   * @return dc=example,dc=com
   */
  public static String parseBaseDnFromServerUrl(String serverUrl) throws NamingException {
    // Null or empty input fails here with IllegalArgumentException, before any URL parsing.
    Assert.hasLength(serverUrl);
    final LdapURL ldapURL = new LdapURL(serverUrl);
    final String dn = ldapURL.getDN();
    // getDn returns null instead of empty string if no DN so coerce it to empty string just in case
    return dn == null ? "" : dn;
  }

}
