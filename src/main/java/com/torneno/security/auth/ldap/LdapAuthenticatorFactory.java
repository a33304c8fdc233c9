/*
 * Reads the LDAP configuration and assembles a new LdapAuthenticator from a configured
 * BindAuthenticator, the admin user profile service and a new user creator. The public constructor
 * looks up its services from the administrator service context and the application context; the
 * package-private one takes them directly. Each build call re-reads the configuration and, in
 * admin-bind mode, decrypts the bind password again.
 */
package com.torneno.security.auth.ldap;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.security.auth.ExternalAuthUserCreator;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suite.cfg.LdapConfiguration;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.encryption.EncryptionService;
import com.torneno.suiteapi.personalization.UserProfileService;
import com.torneno.suiteapi.type.TypedValue;
import com.google.common.annotations.VisibleForTesting;

import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Responsible for all wiring of LdapAuthenticator and all of its dependencies
 */
public class LdapAuthenticatorFactory {

  private final LdapConfiguration ldapConfiguration;
  private final UserProfileService adminUserProfileService;
  private final EncryptionService encryptionService;

  public LdapAuthenticatorFactory(LdapConfiguration ldapConfiguration) {
      this.ldapConfiguration = Objects.requireNonNull(ldapConfiguration);
      ServiceContext adminSc = ServiceContextFactory.getAdministratorServiceContext();
      adminUserProfileService = ServiceLocator.getUserProfileService(adminSc);
      encryptionService = ApplicationContextHolder.getBean(EncryptionService.class);
  }

  /**
   * encryptionService may be null here; build uses it only when bind-as-user is off.
   */
  @VisibleForTesting
  LdapAuthenticatorFactory(LdapConfiguration ldapConfiguration, UserProfileService userProfileService, EncryptionService encryptionService) {
      this.ldapConfiguration = Objects.requireNonNull(ldapConfiguration);
      this.adminUserProfileService = Objects.requireNonNull(userProfileService);
      this.encryptionService = encryptionService;
  }

  /**
   * Builds a Spring Ldap wrapper object with our custom configuration
   *
   * @return LDAPAuthenticator
   */
  public LdapAuthenticator build() throws Exception {

    final boolean bindAsUser = ldapConfiguration.getBindAsUser();
    BindAuthenticatorBuilder builder = new BindAuthenticatorBuilder(ldapConfiguration.getServerUrl(), bindAsUser);

    // Only the settings the chosen bind mode reads are passed to the builder.
    if (bindAsUser) {
      builder.userDnPattern(ldapConfiguration.getUserDnPattern());
    } else {
      builder.bindDn(ldapConfiguration.getBindDn())
          .bindPassword(decryptBindPassword())
          .searchFilter(ldapConfiguration.getSearchFilter());
    }

    return new LdapAuthenticator(
        builder.build(),
        this.adminUserProfileService,
        new ExternalAuthUserCreator(),
        ldapConfiguration);
  }

  /**
   * Wraps the decrypt call in SpringSecurityContextHelper.runAsUserIfNoContextSet with the user
   * name ANONYMOUS and returns the plain password.
   */
  private String decryptBindPassword() {
    final TypedValue encryptedBindPassword = ldapConfiguration.getEncryptedBindPassword();
    String decryptedBindPassword = SpringSecurityContextHelper.runAsUserIfNoContextSet("ANONYMOUS", new Callable<String>() {
      @Override
      public String call() throws Exception {
        return encryptionService.decrypt(encryptedBindPassword);
      }
    });
    return decryptedBindPassword;
  }
}
