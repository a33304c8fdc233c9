/*
 * Evaluates a three-argument script function that tests an LDAP configuration against a sample
 * user and returns a list of strings in which an empty string marks a passed check. eval first
 * checks that all configured server URLs share one base DN. It then builds a BindAuthenticator for
 * each URL from the property dictionary, binds with the given username and password, and turns
 * each Spring LDAP or Spring Security exception into a localized message. When a bind succeeds and
 * automatic user creation is on, the returned directory profile is checked for the configured
 * username, email, first-name and last-name attributes. Every setting is read from the "value"
 * field of a record stored under the property name.
 */
package com.torneno.security.auth.ldap;

import com.torneno.common.ContextClassLoaderSwitcher;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.config.ConfigurationLoader;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.process.common.validation.type.DataTypeValidator;
import com.torneno.process.common.validation.type.DataTypeValidatorFactory;
import com.torneno.suite.cfg.LdapConfiguration.LdapProperty;
import com.torneno.suiteapi.encryption.EncryptionService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.util.BundleUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.ldap.AuthenticationException;
import org.springframework.ldap.CommunicationException;
import org.springframework.ldap.NameNotFoundException;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.ldap.authentication.BindAuthenticator;

public class LdapTestAuthenticationFunction extends Function
{
  private static final Logger LOG = Logger.getLogger(LdapTestAuthenticationFunction.class);
  private static final long serialVersionUID = 1L;
  private static final String PROPERTY_VALUE_KEY = "value";
  public static final String FN_NAME = "testldapconfiguration_appian_internal";

  /**
   * The result holds one more entry than there are server URLs: the base-DN check comes first,
   * then one entry per URL in the same order. For example, two URLs give three strings. A null
   * argument array or a count other than three fails the Preconditions checks before anything else
   * runs.
   */
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    Preconditions.checkNotNull(value, "Parameter value should not be null.");
    Preconditions.checkArgument(value.length == 3, "testldapconfiguration_appian_internal expects 3 parameters (ldapProperties, username, password)");

    EncryptionService encryptionService = ApplicationContextHolder.getBean(EncryptionService.class);

    Value propertiesValue = value[0].getRuntimeValue();
    FluentDictionary ldapProperties = FluentDictionary.fromExistingDictionary(propertiesValue);
    // The second and third arguments must hold Java strings, or these casts throw
    // ClassCastException.
    String username = (String) value[1].getValue();
    String password = (String) value[2].getValue();

    Locale locale = context.getServiceContext().getLocale();

    String serverUrlsString = getStringProperty(ldapProperties, LdapProperty.ServerUrl.getName());
    String[] serverUrls = AppianLdapUtil.splitMultipleServerUrls(serverUrlsString);

    List<String> validationMessages = Lists.newArrayList();

    // This is added before the loop so the base-DN result is always element 0, even when it is
    // empty.
    validationMessages.add(validateBaseDns(locale, serverUrls));

    for (String serverUrl : serverUrls) {
      BindAuthenticator bindAuthenticator = buildBindAuthenticator(ldapProperties, encryptionService, serverUrl);
      // A null authenticator means some property could not be read or built for this URL. In that
      // case no bind is tried and only the generic URL/base-DN message is recorded.
      if (bindAuthenticator == null) {
        validationMessages.add(getErrorMessage(locale, "error.serverurl.or.basedn.invalid", null));
      } else {
        validationMessages.add(bindToAndValidateConfiguredLdapConnection(bindAuthenticator, username, password, ldapProperties, locale));
      }
    }
    return Type.LIST_OF_STRING.valueOf(validationMessages.toArray(new String[validationMessages.size()]));
  }

  /**
   * The first URL that yields a non-null base DN becomes the reference, and every later URL must
   * match it by equals. The method returns the mismatch message at the first difference and the
   * syntax message if parsing any URL throws. With no URLs, or when all URLs match, it returns "".
   */
  private String validateBaseDns(Locale locale, String[] serverUrls) {
    String rootDn = null;
    try {
      for (String url : serverUrls) {
        String urlRootDn = AppianLdapUtil.parseBaseDnFromServerUrl(url);
        if (rootDn == null) {
          rootDn = urlRootDn;
        } else if (!rootDn.equals(urlRootDn)) {
          return getErrorMessage(locale, "error.mismatch.basedn", null);
        }
      }
      return "";
    } catch (Exception e) {
      return getErrorMessage(locale, "error.serverurl.syntax", null);
    }
  }

  @VisibleForTesting
  String bindToAndValidateConfiguredLdapConnection(BindAuthenticator bindAuthenticator, String username, String password, FluentDictionary ldapProperties, Locale locale) {
    DirContextOperations ldapProfile;
    try {
      ldapProfile = bindToConfiguredLdap(bindAuthenticator, username, password);
    } catch (BadCredentialsException e) {
      boolean bindAsUser = getBooleanProperty(ldapProperties, LdapProperty.BindAsUser.getName());
      if (bindAsUser) {
        return getErrorMessage(locale, "error.basedn.or.userdnpattern.or.usernamepassword.invalid", null);
      }
      return getErrorMessage(locale, "error.searchfilter.or.usernamepassword.invalid", null);
    } catch (CommunicationException e) {
      return getErrorMessage(locale, "error.serverurl.invalid", null);
    } catch (NameNotFoundException e) {
      return getErrorMessage(locale, "error.basedn.invalid", null);
    } catch (UsernameNotFoundException e) {
      return getErrorMessage(locale, "error.searchfilter.or.usernamepassword.invalid", null);
    } catch (AuthenticationException e) {
      return getErrorMessage(locale, "error.admincredentials.invalid", null);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
      return getErrorMessage(locale, "error.unknown", null);
    }
    return validateUserCreationConfiguration(ldapProperties, ldapProfile, locale);
  }

  @VisibleForTesting
  BindAuthenticator buildBindAuthenticator(FluentDictionary ldapProperties, EncryptionService encryptionService, String serverUrl) {
    try {
      boolean bindAsUser = getBooleanProperty(ldapProperties, LdapProperty.BindAsUser.getName());

      BindAuthenticatorBuilder builder = new BindAuthenticatorBuilder(serverUrl, bindAsUser);

      if (bindAsUser) {
        builder.userDnPattern(getStringProperty(ldapProperties, LdapProperty.UserDnPattern.getName()));
      } else {
        builder.bindDn(getStringProperty(ldapProperties, LdapProperty.BindDn.getName()))
        .bindPassword(encryptionService.decrypt(getEncryptedTextProperty(ldapProperties, LdapProperty.BindPassword.getName())))
        .searchFilter(getStringProperty(ldapProperties, LdapProperty.SearchFilter.getName()));
      }

      return builder.build();

    } catch (Exception e) {
      return null;
    }
  }

  private DirContextOperations bindToConfiguredLdap(BindAuthenticator bindAuthenticator, String username, String password) throws Exception {
    UsernamePasswordAuthenticationToken authToken = new UsernamePasswordAuthenticationToken(username, password);

    // The bind runs through ContextClassLoaderSwitcher with the web application's class loader,
    // and its resulting profile is returned. The method declares throws Exception, so bind
    // failures reach the catch blocks in bindToAndValidateConfiguredLdapConnection.
    DirContextOperations context = ContextClassLoaderSwitcher.runInContext(ConfigurationLoader.getWebAppClassLoader(), () -> {
      return bindAuthenticator.authenticate(authToken);
    });
    return context;
  }

  private String validateUserCreationConfiguration(FluentDictionary ldapProperties, DirContextOperations ldapProfile, Locale locale) {
    // When auto-creation is off, a successful bind alone counts as a pass.
    if (getBooleanProperty(ldapProperties, LdapProperty.AutoCreateUsers.getName())) {
      return validateUserAttributes(ldapProperties, ldapProfile, locale);
    } else {
      // Skip other validation steps if we don't need to auto create users
      return "";
    }
  }

  /**
   * Every check runs, and all failures are joined with ";" instead of stopping at the first one.
   * For example, a missing email attribute and a missing last-name attribute give "<email
   * missing>;<last name missing>". An empty list gives "". The email attribute must both exist and
   * pass the EMAIL_ADDRESS validator.
   */
  private String validateUserAttributes(FluentDictionary ldapProperties, DirContextOperations ldapProfile, Locale locale) {
    List<String> errorList = Lists.newArrayList();

    String userNameAttribute = getStringProperty(ldapProperties, LdapProperty.Username.getName());
    if (!ldapProfile.attributeExists(userNameAttribute)) {
      errorList.add(getErrorMessage(locale, "error.attribute.username.missing", userNameAttribute));
    }

    String emailAttribute = getStringProperty(ldapProperties, LdapProperty.Email.getName());
    if (ldapProfile.attributeExists(emailAttribute)) {
      DataTypeValidator emailValidator = DataTypeValidatorFactory.createDataTypeValidator(AppianTypeLong.EMAIL_ADDRESS);
      String emailAddress = ldapProfile.getStringAttribute(emailAttribute);
      if (!emailValidator.isValid(emailAddress, true, null)) {
        errorList.add(getErrorMessage(locale, "error.attribute.email.invalid", emailAttribute));
      }
    } else {
      errorList.add(getErrorMessage(locale, "error.attribute.email.missing", emailAttribute));
    }

    String firstNameAttribute = getStringProperty(ldapProperties, LdapProperty.FirstName.getName());
    if (!ldapProfile.attributeExists(firstNameAttribute)) {
      errorList.add(getErrorMessage(locale, "error.attribute.firstname.missing", firstNameAttribute));
    }

    String lastNameAttribute = getStringProperty(ldapProperties, LdapProperty.LastName.getName());
    if (!ldapProfile.attributeExists(lastNameAttribute)) {
      errorList.add(getErrorMessage(locale, "error.attribute.lastname.missing", lastNameAttribute));
    }

    return StringUtils.join(errorList, ";");
  }

  private String getErrorMessage(Locale locale, String key, String param) {
    // The attribute name is passed as the only message argument. Messages without an argument pass
    // a one-element array holding null.
    return BundleUtils.getText(LdapTestAuthenticationFunction.class, locale, key, new String[]{param});
  }

  private String getStringProperty(FluentDictionary properties, String key) {
    // This reads the "value" field of the property's record and returns its string form, so
    // non-string settings are converted with toString.
    return ((Record) properties.get(key).getValue()).getValue(PROPERTY_VALUE_KEY).getValue().toString();
  }

  private boolean getBooleanProperty(FluentDictionary properties, String key) {
    // The "value" field of the property's record is read as a boolean.
    return ((Record) properties.get(key).getValue()).getValue(PROPERTY_VALUE_KEY).booleanValue();
  }

  /**
   * The raw stored value is wrapped as an ENCRYPTED_TEXT TypedValue so it can be passed to
   * EncryptionService.decrypt. The "value" field is found by index and read as a Variant.
   */
  private TypedValue getEncryptedTextProperty(FluentDictionary properties, String key) {
    Record property = (Record) properties.get(key).getValue();
    int valueIndex = property.getIndex(PROPERTY_VALUE_KEY);
    Variant propertyValue = (Variant) property.getAtIndex(valueIndex);
    return new TypedValue(AppianTypeLong.ENCRYPTED_TEXT, propertyValue.getValue());
  }
}
