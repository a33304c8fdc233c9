/*
 * Turns a stored LDAP server setting and bind options into a ready Spring Security
 * BindAuthenticator. The caller constructs it with the stored URL string and the bind mode, sets
 * the values that mode needs through the chained setters, then calls build. build first creates
 * the context source and stores it in the context field, then configures either a user-DN-pattern
 * bind or an admin bind with a filter search. Both private builders read that field, so they must
 * run after it is set.
 */
package com.torneno.security.auth.ldap;

import javax.naming.NamingException;

import org.springframework.security.ldap.DefaultSpringSecurityContextSource;
import org.springframework.security.ldap.authentication.BindAuthenticator;
import org.springframework.security.ldap.search.FilterBasedLdapUserSearch;

/**
 * Responsible for performing all the work necessary to set up the Spring LDAP authenticator, including parsing
 * values from our configuration and ensuring that those values and all supporting objects are properly initialized
 */
public class BindAuthenticatorBuilder {

  /**
   * Raw setting: several URLs may be joined by AppianLdapUtil.LDAP_MULTIPLE_SERVER_URL_SEPARATOR,
   * and each URL may carry the base DN as its path.
   */
  private final String serverUrlFromDatabase;
  /**
   * When true, the user binds through userDnPattern; when false, the bind uses bindDn and
   * bindPassword and the user is found with searchFilter.
   */
  private final boolean bindAsUser;
  private String bindDn;
  private String bindPassword;
  private String searchFilter;
  private String userDnPattern;
  private DefaultSpringSecurityContextSource context;

  public BindAuthenticatorBuilder(String serverUrlFromDatabase, boolean bindAsUser) {
      this.serverUrlFromDatabase = serverUrlFromDatabase;
      this.bindAsUser = bindAsUser;
  }

  public BindAuthenticatorBuilder bindDn(String bindDn) {
      this.bindDn = bindDn;
      return this;
  }

  public BindAuthenticatorBuilder bindPassword(String bindPassword) {
      this.bindPassword = bindPassword;
      return this;
  }

  public BindAuthenticatorBuilder searchFilter(String searchFilter) {
      this.searchFilter = searchFilter;
      return this;
  }

  public BindAuthenticatorBuilder userDnPattern(String userDnPattern) {
      this.userDnPattern = userDnPattern;
      return this;
  }

  public BindAuthenticator build() throws Exception {
      context = buildContext();
      if (bindAsUser) {
          return buildBindAsUserAuthenticator();
      } else {
          return buildBindAsAdminAuthenticator();
      }
  }

  private BindAuthenticator buildBindAsUserAuthenticator() throws Exception {
      BindAuthenticator authenticator = finalizeContextAndCreateBindAuthenticator(context);

      authenticator.setUserDnPatterns(new String[] {userDnPattern});
      return authenticator;
  }

  private BindAuthenticator buildBindAsAdminAuthenticator() throws Exception {
      // Credentials must be on the context before afterPropertiesSet runs in the next call.
      context.setUserDn(bindDn);
      context.setPassword(bindPassword);
      BindAuthenticator authenticator = finalizeContextAndCreateBindAuthenticator(context);

      // An empty search base makes the search run from the base DN set on the context.
      FilterBasedLdapUserSearch search = new FilterBasedLdapUserSearch("", searchFilter, context);
      authenticator.setUserSearch(search);
      return authenticator;
  }

  private BindAuthenticator finalizeContextAndCreateBindAuthenticator(DefaultSpringSecurityContextSource context) throws Exception {
      //DefaultSpringSecurityContextSource implements InitializingBean
    context.afterPropertiesSet();
    return new BindAuthenticator(context);
  }

  private DefaultSpringSecurityContextSource buildContext() throws NamingException {
      // Spring Security Ldap does not parse multiple hosts so we are going to extract the base dn and set explicitly on the context
      // See DefaultSpringSecurityContextSource.getBaseSuffixFromPath()
      final String[] serverUrls = AppianLdapUtil.splitMultipleServerUrls(serverUrlFromDatabase);
      // The base DN is taken from the first URL only and applied to all of them.
      final String baseDn = AppianLdapUtil.parseBaseDnFromServerUrl(serverUrls[0]);
      final String serverUrlFromDatabaseWithoutBaseDn = serverUrlFromDatabase.replace(baseDn, "");
      // Spring Security Ldap uses space as the url delimiter (see DefaultSpringSecurityContextSource.setUrls)
      final String serverUrlSplitOnSpaceWithoutBaseDn = serverUrlFromDatabaseWithoutBaseDn.contains(AppianLdapUtil
          .LDAP_MULTIPLE_SERVER_URL_SEPARATOR) ?
          serverUrlFromDatabaseWithoutBaseDn.replace(AppianLdapUtil.LDAP_MULTIPLE_SERVER_URL_SEPARATOR, " ") :
          serverUrlFromDatabaseWithoutBaseDn;
      DefaultSpringSecurityContextSource defaultSpringSecurityContextSource = new DefaultSpringSecurityContextSource(serverUrlSplitOnSpaceWithoutBaseDn);
      defaultSpringSecurityContextSource.setBase(baseDn);
      return defaultSpringSecurityContextSource;
  }
}
