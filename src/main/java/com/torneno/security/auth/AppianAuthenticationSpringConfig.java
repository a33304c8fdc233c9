/*
 * Builds the beans for signing in and out. One PasswordConfig feeds both the authenticator
 * provider and the default authenticator. The default authenticator is wrapped and listed with the
 * LDAP, SAML and OIDC wrappers, and that list backs a single CompositeAuthenticator. On the
 * sign-out side, the pageUrls map gives the logout filter its URL, and the filter runs the SAML,
 * security-context and remember-me handlers. A separate composite filter chains the cookie-theft,
 * SAML and OIDC filters. The imported admin-services, LDAP, SAML and remember-me configurations
 * load together with this class.
 */
package com.torneno.security.auth;

import com.torneno.ag.security.AuthenticatorProvider;
import com.torneno.ag.security.DefaultAuthenticator;
import com.torneno.ag.security.DefaultAuthenticatorWrapper;
import com.torneno.ag.security.PasswordConfig;
import com.torneno.common.config.AppianAdminServicesSpringConfig;
import com.torneno.security.auth.ldap.LdapSpringConfig;
import com.torneno.security.auth.oidc.OidcFilter;
import com.torneno.security.auth.rememberme.AppianPersistentTokenBasedRememberMeServices;
import com.torneno.security.auth.rememberme.CookieTheftRedirectFilter;
import com.torneno.security.auth.rememberme.RememberMeSpringConfig;
import com.torneno.security.auth.saml.SamlFilter;
import com.torneno.security.auth.saml.SamlLogoutHandler;
import com.torneno.security.auth.saml.SamlSpringConfig;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suite.cfg.AdminSecurityConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.SamlConfiguration;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.security.auth.AppianUserDetailsService;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;

import org.springframework.beans.factory.config.MapFactoryBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.web.authentication.logout.LogoutFilter;
import org.springframework.security.web.authentication.logout.LogoutHandler;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.web.filter.CompositeFilter;

@Configuration
@Lazy
@Import({AppianAdminServicesSpringConfig.class,
  LdapSpringConfig.class, 
  SamlSpringConfig.class, 
  RememberMeSpringConfig.class})
public class AppianAuthenticationSpringConfig {
  
  // This is a singleton, so authenticatorProvider and defaultAuthenticator both receive this same
  // instance.
  @Bean
  public PasswordConfig passwordConfig() {
    return new PasswordConfig();
  }
  
  @Bean
  public AuthenticatorProvider authenticatorProvider(PasswordConfig passwordConfig) {
    return new AuthenticatorProvider(passwordConfig);
  }
  
  // logoutFilter reads the "logout" entry from this map. Renaming that key breaks the logout URL.
  @Bean
  public MapFactoryBean pageUrls() {
    // MapFactoryBean exposes the source map as a Map bean. The logoutFilter bean below takes the
    // factory bean itself and calls getObject() to read the "logout" entry.
    MapFactoryBean mapFactoryBean = new MapFactoryBean();
    Map<String, String> pageUrlMap =  Maps.newHashMap();
    pageUrlMap.put("login", "/portal/loginPage.none");
    pageUrlMap.put("logout", "/logout");
    mapFactoryBean.setSourceMap(pageUrlMap);
    return mapFactoryBean;
  }
    
  @Bean
  @Lazy
  public DefaultAuthenticator defaultAuthenticator(PasswordConfig passwordConfig) {
      // User lookups for the default authenticator run under the administrator service context.
      return new DefaultAuthenticator(
              ServiceLocator.getUserService(ServiceContextFactory.getAdministratorServiceContext()),
              passwordConfig,
              ConfigurationFactory.getConfiguration(AdminSecurityConfiguration.class)
      );
  }
  
  // AppianAuthenticationProvider's no-arg constructor fetches this bean by the name
  // "defaultAuthenticatorWrapper" as a DefaultAuthenticatorWrapper. Keep the method name and the
  // concrete type.
  @Bean
  public ConditionalAuthenticatorWrapper defaultAuthenticatorWrapper(
      AppianUserDetailsService appianUserDetailsService, 
      DefaultAuthenticator defaultAuthenticator, 
      SamlConfiguration samlConfig, 
      GroupServiceHelper groupServiceHelper) {
    return new DefaultAuthenticatorWrapper(
        appianUserDetailsService, 
        defaultAuthenticator, 
        samlConfig, 
        groupServiceHelper);
  }
    
  // All four parameters have the same type, so Spring picks each one by matching the parameter
  // name to a bean name. Renaming a parameter can stop the context from starting, or put the wrong
  // wrapper in a slot.
  @Bean
  public ImmutableList<ConditionalAuthenticatorWrapper> authenticators(
          ConditionalAuthenticatorWrapper defaultAuthenticatorWrapper,
          ConditionalAuthenticatorWrapper ldapAuthenticatorWrapper,
          ConditionalAuthenticatorWrapper samlAuthenticatorWrapper,
          ConditionalAuthenticatorWrapper oidcAuthenticatorWrapper) {
    // CompositeAuthenticator receives the authenticators in this order: OIDC, SAML, then LDAP, then
    // the default.
    return new ImmutableList.Builder<ConditionalAuthenticatorWrapper>()
      .add(oidcAuthenticatorWrapper)
      .add(samlAuthenticatorWrapper)
      .add(ldapAuthenticatorWrapper)
      .add(defaultAuthenticatorWrapper)
      .build();
  }
      
  @Bean 
  public CompositeAuthenticator compositeAuthenticator(
          ImmutableList<ConditionalAuthenticatorWrapper> authenticators) {
      // The list keeps the order built in authenticators(), so this composite sees the
      // authenticators in exactly that order.
      return new CompositeAuthenticator(authenticators);
  }
  
  // Static, so Spring can create it without first instantiating this configuration class.
  @Bean
  public static DefaultRolesPrefixPostProcessor defaultRolesPrefixPostProcessor() {
    return new DefaultRolesPrefixPostProcessor();
  }

  // Listed among the logout handlers below. Because it invalidates the session, the later handlers
  // run after the session is already gone.
  @Bean
  public SecurityContextLogoutHandler securityContextLogoutHandler() {
    SecurityContextLogoutHandler securityContextLogoutHandler = new SecurityContextLogoutHandler();
    // Logout invalidates the HTTP session as well as clearing the security context.
    securityContextLogoutHandler.setInvalidateHttpSession(true);
    return securityContextLogoutHandler;  
  }
  
  // The throws clause is needed because MapFactoryBean.getObject() declares Exception.
  @Bean
  @Lazy
  public LogoutFilter logoutFilter(LogoutSuccessHandler logoutSuccessHandler,
      							             SamlLogoutHandler samlLogoutHandler,
											         SecurityContextLogoutHandler securityContextLogoutHandler,
											         AppianPersistentTokenBasedRememberMeServices appianRememberMeServices,
                               MapFactoryBean pageUrls)
                                   throws Exception {
    // LogoutFilter calls the handlers in array order: SAML logout first, then context clearing and
    // session invalidation, then remember-me token removal.
    LogoutFilter logoutFilter = new LogoutFilter(logoutSuccessHandler, 
        new LogoutHandler[] {
            samlLogoutHandler, 
            securityContextLogoutHandler, 
            appianRememberMeServices
        }
    );
    // Resolves to "/logout" from the pageUrls map.
    logoutFilter.setFilterProcessesUrl((String) pageUrls.getObject().get("logout"));
    // Requests to any other URL pass through the filter without logging out.
    return logoutFilter;
  }
  
  // A plain bean with no dependencies. It is injected into postRememberMeFilter and placed first
  // in that chain.
  @Bean
  public CookieTheftRedirectFilter cookieTheftRedirectFilter() {
    return new CookieTheftRedirectFilter();
  }
  
  @Bean
  @Lazy
  public CompositeFilter postRememberMeFilter(
      CookieTheftRedirectFilter cookieTheftRedirectFilter,
      SamlFilter samlFilter,
      OidcFilter oidcFilter) {
    // CompositeFilter runs the filters in list order, so the cookie-theft check happens before
    // SAML and then OIDC processing.
    List<Filter> postRememberMeFilterList = new ArrayList<Filter>();
    postRememberMeFilterList.add(cookieTheftRedirectFilter); 
    postRememberMeFilterList.add(samlFilter);
    postRememberMeFilterList.add(oidcFilter);
    // CompositeFilter runs its filters as one nested chain inside the outer filter chain. A filter
    // in the list that does not call the chain onward stops the later filters and the rest of the
    // outer chain.
    CompositeFilter postRememberMeCompositeFilter = new CompositeFilter();
    // The list is only filled before this call, so the order of the three add calls above sets the
    // run order.
    postRememberMeCompositeFilter.setFilters(postRememberMeFilterList);
    return postRememberMeCompositeFilter;
  }
  
}
