package com.torneno.suite.cfg;

import com.torneno.common.config.AbstractConfiguration;
import com.torneno.security.auth.AuthConfiguration;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

import java.util.Collections;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * Sign-in through an LDAP server (namespace {@code conf.ldap}; off by default). The keys are the
 * {@link LdapProperty} names plus {@code Enabled}, {@code GroupUuid} (only members of this group
 * sign in through LDAP; empty for everyone) and {@code LowercaseUsername}. Several server URLs are
 * joined by {@value #SERVER_URL_SEPARATOR}. The bind password is stored encrypted (the text
 * {@link com.torneno.suiteapi.encryption.EncryptionService#encryptToString} gives).
 */
public class LdapConfiguration extends AbstractConfiguration implements AuthConfiguration {
  public static final String NAMESPACE = "conf.ldap";
  public static final String SERVER_URL_SEPARATOR = "@!urlseparator!@";

  public static final String ENABLED = "Enabled";
  public static final String GROUP_UUID = "GroupUuid";
  public static final String LOWERCASE_USERNAME = "LowercaseUsername";

  /** The LDAP settings an administrator edits (and tests), by name. */
  public enum LdapProperty {
    ServerUrl,
    BindAsUser,
    UserDnPattern,
    BindDn,
    BindPassword,
    SearchFilter,
    AutoCreateUsers,
    Username,
    Email,
    FirstName,
    LastName;

    public String getName() {
      return name();
    }
  }

  public LdapConfiguration() {
    super(NAMESPACE, true);
  }

  public boolean isEnabled() {
    return getBoolean(ENABLED, false);
  }

  public Optional<String> getGroupUuid() {
    String uuid = getString(GROUP_UUID, "");
    return uuid.isEmpty() ? Optional.<String>empty() : Optional.of(uuid);
  }

  @Override
  public Set<String> getAllGroupUuids() {
    return getGroupUuid().map(Collections::singleton).orElse(Collections.<String>emptySet());
  }

  public boolean isLowercaseUsername() {
    return getBoolean(LOWERCASE_USERNAME, false);
  }

  /** The username lower-cased when the settings say so, else as given. */
  public String getUsernameWithConfiguredCase(String username) {
    return username != null && isLowercaseUsername() ? username.toLowerCase(Locale.ROOT) : username;
  }

  public boolean isAutoCreateUsersEnabled() {
    return getBoolean(LdapProperty.AutoCreateUsers.getName(), false);
  }

  public boolean getBindAsUser() {
    return getBoolean(LdapProperty.BindAsUser.getName(), false);
  }

  /** One or more {@code ldap://host:port/base} URLs joined by {@value #SERVER_URL_SEPARATOR}. */
  public String getServerUrl() {
    return getString(LdapProperty.ServerUrl.getName(), "");
  }

  /** e.g. {@code uid={0},ou=people}. */
  public String getUserDnPattern() {
    return getString(LdapProperty.UserDnPattern.getName(), "");
  }

  public String getBindDn() {
    return getString(LdapProperty.BindDn.getName(), "");
  }

  /** e.g. {@code (uid={0})}. */
  public String getSearchFilter() {
    return getString(LdapProperty.SearchFilter.getName(), "");
  }

  /** The stored (encrypted) bind password as an encrypted-text value. */
  public TypedValue getEncryptedBindPassword() {
    return new TypedValue(AppianTypeLong.ENCRYPTED_TEXT, getString(LdapProperty.BindPassword.getName(), ""));
  }

  /** The LDAP attribute that holds the username of a user to create. */
  public String getUsernameAttribute() {
    return getString(LdapProperty.Username.getName(), "uid");
  }

  public String getEmailAttribute() {
    return getString(LdapProperty.Email.getName(), "mail");
  }

  public String getFirstNameAttribute() {
    return getString(LdapProperty.FirstName.getName(), "givenName");
  }

  public String getLastNameAttribute() {
    return getString(LdapProperty.LastName.getName(), "sn");
  }
}
