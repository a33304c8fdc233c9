/*
 * Manages external system definitions and the encrypted secret values tied to their secured
 * attributes, both system-wide values and values owned by individual users. Reads and writes of
 * systems go through the inherited DAO-backed service, with the test expression converted on the
 * way in and on the way out. Secret values are encrypted with a cryptographer taken from one of
 * two providers, system-wide or per-user, before they are stored, and decrypted on retrieval.
 * Every create, read, update or delete of a secret value is reported through the activity logger,
 * keyed by the owning system's key and the attribute key.
 */
package com.torneno.security.external.service.impl;

import com.torneno.common.crypto.Cryptographer;
import com.torneno.common.crypto.CryptographerProvider;
import com.torneno.common.persistence.PropertiesSubset;
import com.torneno.common.query.Query;
import com.torneno.common.service.EntityServiceTxImpl;
import com.torneno.core.Expression;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.Roles;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.external.ExternalSystem;
import com.torneno.security.external.ScsActivityLogger;
import com.torneno.security.external.ScsActivityLoggerImpl.ScsLoggerBuilder;
import com.torneno.security.external.SecuredAttribute;
import com.torneno.security.external.SystemSecuredValue;
import com.torneno.security.external.UserSecuredValue;
import com.torneno.security.external.service.ExternalSystemService;
import com.torneno.security.user.User;
import com.torneno.security.user.service.EnsureCurrentUserIsInPrimaryDataSourceAspect.RequiresCurrentUserInPrimaryDataSource;
import com.torneno.security.user.service.EnsureCurrentUserIsSysAdminAspect.RequiresCurrentUserToBeSysAdmin;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.util.BundleUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.transaction.annotation.Transactional;

public class ExternalSystemServiceImpl extends EntityServiceTxImpl<ExternalSystem, ExternalSystemDao, Long> implements ExternalSystemService {

  private static final Logger LOG = Logger.getLogger(ExternalSystemServiceImpl.class);
  /**
   * Bundle key for the localized text that replaces a value that cannot be decrypted in
   * retrieveUserSecuredValuesMap.
   */
  private static final String DECRYPTION_ERROR_MESSAGE_KEY = "decryptionError.message";

  private final SystemSecuredValueDao systemSecuredValueDao;
  private final UserSecuredValueDao userSecuredValueDao;
  private final SecurityContextProvider securityContextProvider;
  /**
   * Two separate providers keep system-wide and per-user values under different cryptographers,
   * and get() is called on each use, so every operation encrypts or decrypts with whatever the
   * provider returns at that moment.
   */
  private final CryptographerProvider systemCryptographerProvider, userCryptographerProvider;
  private final ScsActivityLogger scsActivityLogger;

  public ExternalSystemServiceImpl(ExternalSystemDao externalSystemDao, SystemSecuredValueDao systemSecuredValueDao,
      UserSecuredValueDao userSecuredValueDao, SecurityContextProvider securityContextProvider,
      CryptographerProvider systemCryptographerProvider, CryptographerProvider userCryptographerProvider, ScsActivityLogger scsActivityLogger) {
    super(externalSystemDao);
    this.systemSecuredValueDao = systemSecuredValueDao;
    this.userSecuredValueDao = userSecuredValueDao;
    this.securityContextProvider = securityContextProvider;
    this.systemCryptographerProvider = systemCryptographerProvider;
    this.userCryptographerProvider = userCryptographerProvider;
    this.scsActivityLogger = scsActivityLogger;
  }

  /**
   * Builds a bare User carrying only the id of the user in the current security context; it is
   * used as the owner of a newly created user secured value.
   */
  private User getUser() {
    User user = new User();
    user.setId(securityContextProvider.get().getUserRef().getId());
    return user;
  }

  @Override
  protected Long getTypeId(ExternalSystem obj) {
    return null;
  }

  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  @RequiresCurrentUserToBeSysAdmin
  public Long create(ExternalSystem externalSystem) {
    // Convert rule names and types in the test expression to UUIDs before storing them in db.
    toLatestVersionForWrite(externalSystem);
    return super.create(externalSystem);
  }

  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  @RequiresCurrentUserToBeSysAdmin
  public ExternalSystem update(ExternalSystem externalSystem) throws InsufficientPrivilegesException {
    // Editing needs the role that requiredRoleFor maps to update, which is EXTERNAL_SYSTEM_EDITOR,
    // checked against the stored system before anything is changed.
    ensureSufficientPrivileges(externalSystem.getId(), requiredRoleFor(Action.update));

    // Grab the existing external system so we can identify which secure attributes to be cleaned up
    ExternalSystem oldExternalSystem = getDao().get(externalSystem.getId());

    // If deleting attributes on an existing external system, delete both system and user secure values for that attribute
    for (SecuredAttribute attr : oldExternalSystem.getAttributes()) {
      // An attribute key present on the stored system but absent from the incoming one means the
      // attribute was removed, so its stored values would otherwise be left behind; keys on both,
      // or only on the incoming system, are left alone.
      if (externalSystem.findSecuredAttributeByKey(attr.getKey()) == null) {
        // User values are removed before the system value for the same attribute, and each removal
        // is audited only if something was actually deleted.
        deleteUserSecuredValues(attr, externalSystem.getKey());
        deleteSystemSecuredValue(attr, externalSystem.getKey());
      }
    }

    // Convert rule names and types in the test expression to UUIDs before storing them in db.
    toLatestVersionForWrite(externalSystem);

    // The removals above happen before this save, in the same transaction, so the saved system and
    // its cleaned-up values are committed together.
    ExternalSystem updatedSystem = getDao().createOrUpdate(externalSystem);

    // After attributes have been deleted, flush to make sure that query at the end of the method sees the most up-to-date state of the secured attribute table
    getDao().flush();

    externalize(updatedSystem);

    return updatedSystem;
  }

  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  public ExternalSystem updateAllowAdministrator(ExternalSystem externalSystem) throws InsufficientPrivilegesException {
    // Only difference between the regular and administrator update calls is that for the administrative update we don't require the system admin privileges.
    return update(externalSystem);
  }

  /**
   * Looks up the single system-wide value for the attribute; when none exists, nothing is deleted
   * and nothing is logged.
   */
  private void deleteSystemSecuredValue(SecuredAttribute attr, String systemKey) {
    SystemSecuredValue systemValue = systemSecuredValueDao.getByAttribute(attr);
    if (systemValue != null) {
      systemSecuredValueDao.delete(systemValue.getId());
      scsActivityLogger.logSystemWide().delete().forExternalSystem(systemKey).forAttribute(attr.getKey()).log();
    }
  }

  private void deleteUserSecuredValues(SecuredAttribute attr, String systemKey) {
    // The returned row count decides whether a per-user delete entry is written, so an attribute
    // no user had filled in leaves no audit record.
    int deleted = userSecuredValueDao.deleteAllForSecuredAttribute(attr);
    if (deleted > 0) {
      scsActivityLogger.logPerUser().delete().forExternalSystem(systemKey).forAttribute(attr.getKey()).log();
    }
  }

  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  public ExternalSystem get(Long id) throws ObjectNotFoundException {
    // A missing id fails here with ObjectNotFoundException before any conversion of the test
    // expression is attempted.
    ExternalSystem externalSystem = validateExists(getDao().get(id), id);
    toLatestVersionForRead(externalSystem);
    externalize(externalSystem);
    return externalSystem;
  }

  /**
   * Gets the external systems with the given ids, converting each test expression for reading.
   */
  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  public List<ExternalSystem> get(Set<Long> ids) {
    // Unlike the single-id get, the systems in this list are converted for reading but not passed
    // through externalize.
    List<ExternalSystem> externalSystems = super.get(ids);
    for (ExternalSystem es : externalSystems) {
      toLatestVersionForRead(es);
    }
    return externalSystems;
  }

  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  public ExternalSystem getByKey(String key) throws ObjectNotFoundException {
    ExternalSystem system = validateExists(getDao().getByKey(key), key);
    toLatestVersionForRead(system);
    externalize(system);
    return system;
  }

  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  public ExternalSystem getByName(String name) throws ObjectNotFoundException {
    ExternalSystem system = validateExists(getDao().getByName(name), name);
    toLatestVersionForRead(system);
    externalize(system);
    return system;
  }

  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  public List<ExternalSystem> getAll(PagingInfo pagingInfo) {
    // The pagingInfo argument is not passed on; the list is whatever getAllWithContext returns,
    // each entry converted and externalized in turn.
    List<ExternalSystem> list = getDao().getAllWithContext();
    for (ExternalSystem es : list) {
      toLatestVersionForRead(es);
      externalize(es);
    }
    return list;
  }

  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  public Map<Long, String> getUuidsFromIds(Long[] ids) {
    return getDao().getUuidsFromIds(ids);
  }

  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  public Map<String, Long> getIdsFromUuids(String[] uuids) {
    return getDao().getIdsFromUuids(uuids);
  }

  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  public PropertiesSubset getColumnsByUuid(Set<String> uuids, PagingInfo pagingInfo, List<String> propertyNames) {
    // The requested property names are checked before delegating, so a disallowed column fails the
    // call instead of reaching the query.
    throwExceptionIfColumnsContainDT(propertyNames);
    return super.getColumnsByUuid(uuids, pagingInfo, propertyNames);
  }

  /**
   * Could not add @Override because this is not part of the EntityService interface. 
   */
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  public PropertiesSubset getColumnsById(Set<Long> ids, PagingInfo pagingInfo, List<String> propertyNames) {
    // Ids are turned into UUIDs through the DAO map; ids without an entry add nothing, and the
    // HashSet drops duplicate UUIDs before the column lookup.
    Collection<String> uuids = getUuidsFromIds(ids.toArray(new Long[(ids.size())])).values();
    return getColumnsByUuid(new HashSet<>(uuids), pagingInfo, propertyNames);
  }

  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  public PropertiesSubset query(Query query) {
    // The query is checked for the same columns as getColumnsByUuid before it runs.
    throwExceptionIfQueryRefDTColumns(query);
    return super.query(query);
  }

  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  @RequiresCurrentUserToBeSysAdmin
  public void storeSystemSecuredValue(SecuredAttribute attribute, String value) {
    // A null attribute raises NullPointerException and a null or empty value raises
    // IllegalArgumentException, so a system-wide value can never be stored blank; use
    // deleteSystemSecuredValue to remove one.
    Preconditions.checkNotNull(attribute);
    Preconditions.checkArgument(!Strings.isNullOrEmpty(value));

    ScsLoggerBuilder loggerBuilder = scsActivityLogger.logSystemWide();
    SystemSecuredValue systemSecuredValue = systemSecuredValueDao.getByAttribute(attribute);
    // Whether a row already exists for the attribute decides both the path and the audit verb:
    // none means a new value is built and logged as create, otherwise the existing row is
    // overwritten and logged as update.
    if (systemSecuredValue == null) {
      systemSecuredValue = new SystemSecuredValue();
      systemSecuredValue.setAttribute(attribute);
      loggerBuilder = loggerBuilder.create();
    } else {
      loggerBuilder = loggerBuilder.update();
    }

    String encryptedValue = encrypt(value, systemCryptographerProvider.get());
    systemSecuredValue.setValue(encryptedValue);

    systemSecuredValue = systemSecuredValueDao.createOrUpdate(systemSecuredValue);

    // The system key for the log entry is resolved after saving, through the attribute's external
    // system id.
    String systemKey = getExternalSystemKeyForAttribute(systemSecuredValue.getAttribute());

    loggerBuilder.forExternalSystem(systemKey).forAttribute(attribute.getKey()).log();
  }

  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  public String retrieveSystemSecuredValueByAttributeId(Long attributeId) throws ObjectNotFoundException {
    Preconditions.checkNotNull(attributeId);

    // An id that matches no attribute fails with ObjectNotFoundException, which differs from an
    // attribute that exists but has no stored value: that case returns null and writes no read
    // entry.
    SecuredAttribute attribute = getDao().getAttributeById(attributeId);

    if (attribute == null) {
      throw new ObjectNotFoundException(attributeId, ErrorCode.EXTERNAL_SYSTEM_CANT_RETRIEVE_SYSTEM_SECURED_VALUE, attributeId);
    }

    SystemSecuredValue systemSecuredValue = systemSecuredValueDao.getByAttribute(attribute);

    String decryptedValue = null;
    if (systemSecuredValue != null) {
      // A value that fails to decrypt surfaces as IllegalStateException from decrypt, and the read
      // is then not logged.
      decryptedValue = decrypt(systemSecuredValue.getValue(), systemCryptographerProvider.get());
      String systemKey = getExternalSystemKeyForAttribute(systemSecuredValue.getAttribute());

      scsActivityLogger.logSystemWide().read().forExternalSystem(systemKey).forAttribute(attribute.getKey()).log();
    }

    return decryptedValue;
  }

  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  @RequiresCurrentUserToBeSysAdmin
  public void deleteSystemSecuredValue(SecuredAttribute attribute) {
    Preconditions.checkNotNull(attribute);

    ScsLoggerBuilder loggerBuilder = scsActivityLogger.logSystemWide();
    // The delete verb is chosen up front, but the entry is written only when a value existed, so
    // deleting an attribute with no value is a silent no-op.
    loggerBuilder = loggerBuilder.delete();

    SystemSecuredValue systemSecuredValue = systemSecuredValueDao.getByAttribute(attribute);

    if (systemSecuredValue != null) {
      systemSecuredValueDao.delete(systemSecuredValue.getId());
      String systemKey = getExternalSystemKeyForAttribute(attribute);
      loggerBuilder.forExternalSystem(systemKey).forAttribute(attribute.getKey()).log();
    }
  }

  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  public void storeUserSecuredValue(SecuredAttribute attribute, String value) {
    // Unlike the system-wide store, a null or empty value is allowed here and means removal.
    Preconditions.checkNotNull(attribute);

    ScsLoggerBuilder loggerBuilder = scsActivityLogger.logPerUser();
    UserSecuredValue userSecuredValue = userSecuredValueDao.getByAttribute(attribute);
    // An emptied field clears the current user's value.
    if (Strings.isNullOrEmpty(value)) {
      // Clearing a value that was never set does nothing and logs nothing.
      if (userSecuredValue != null) {
        userSecuredValueDao.delete(userSecuredValue.getId());
        loggerBuilder.delete().forExternalSystem(getExternalSystemKeyForAttribute(attribute)).forAttribute(attribute.getKey()).log();
      }
      return;
    }

    if (userSecuredValue == null) {
      userSecuredValue = new UserSecuredValue();
      // A new value is owned by the user from the security context and linked to the attribute; an
      // existing value keeps its owner and only gets a new encrypted payload.
      userSecuredValue.setUser(getUser());
      userSecuredValue.setAttribute(attribute);
      loggerBuilder = loggerBuilder.create();
    } else {
      loggerBuilder = loggerBuilder.update();
    }

    // Per-user values are encrypted with the user cryptographer, never the system one, so
    // retrieval must use the matching provider.
    String encryptedValue = encrypt(value, userCryptographerProvider.get());
    userSecuredValue.setValue(encryptedValue);

    userSecuredValue = userSecuredValueDao.createOrUpdate(userSecuredValue);

    String systemKey = getExternalSystemKeyForAttribute(userSecuredValue.getAttribute());

    loggerBuilder.forExternalSystem(systemKey).forAttribute(attribute.getKey()).log();
  }

  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  public String retrieveUserSecuredValueByAttributeId(Long attrId) throws ObjectNotFoundException {
    Preconditions.checkNotNull(attrId);

    SecuredAttribute attribute = getDao().getAttributeById(attrId);

    // Same contract as the system-wide retrieval: unknown attribute id throws, a known attribute
    // with no stored value gives null.
    if (attribute == null) {
      throw new ObjectNotFoundException(attrId, ErrorCode.EXTERNAL_SYSTEM_CANT_RETRIEVE_USER_SECURED_VALUE, attrId);
    }
    UserSecuredValue userSecuredValue = userSecuredValueDao.getByAttribute(attribute);
    String decryptedValue = null;

    if (userSecuredValue != null) {
      decryptedValue = decrypt(userSecuredValue.getValue(), userCryptographerProvider.get());
      String systemKey = getExternalSystemKeyForAttribute(userSecuredValue.getAttribute());

      scsActivityLogger.logPerUser().read().forExternalSystem(systemKey).forAttribute(attribute.getKey()).log();
    }

    return decryptedValue;
  }

  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  public Map<Long, String> retrieveUserSecuredValuesMap() {
    /**
     * NOTE: If a value fails to decrypt, its map entry holds a localized error message instead.
     * All map values are decrypted with the same cryptographer.
     */
    List<UserSecuredValue> values = userSecuredValueDao.getAllForCurrentUser();
    Map<Long, String> userSecuredValuesMap = Maps.<Long, String> newHashMapWithExpectedSize(values.size());
    // One cryptographer is fetched before the loop so every entry is decrypted with the same
    // instance.
    Cryptographer cryptographer = userCryptographerProvider.get();
    for (UserSecuredValue userSecuredValue : values) {
      String decryptedValue;
      try {
        decryptedValue = decrypt(userSecuredValue.getValue(), cryptographer);
      } catch (Exception e) {
        // The exception caught here is the IllegalStateException from decrypt; logging it and
        // carrying on keeps one bad entry from failing the whole map.
        LOG.error("Failed to decrypt value: " + userSecuredValue.toString(), e);
        decryptedValue = BundleUtils.getText(ExternalSystemServiceImpl.class, LocaleContextHolder.getLocale(), DECRYPTION_ERROR_MESSAGE_KEY);
      }
      // Entries are keyed by attribute id, so a map with keys 7 and 9 means the user has values
      // for attributes 7 and 9; attributes with no stored value have no key at all.
      userSecuredValuesMap.put(userSecuredValue.getAttribute().getId(), decryptedValue);
    }

    return userSecuredValuesMap;
  }

  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  public void clearUserSecuredValues(ExternalSystem system) {
    // Removes every user's values for the system, unlike the next method, which removes only the
    // current user's.
    userSecuredValueDao.deleteAllForExternalSystem(system);
    scsActivityLogger.logPerUser().delete().forExternalSystem(system.getKey()).forAllAttributes().log();
  }

  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  public void clearUserSecuredValuesForCurrentUser(ExternalSystem system) {
    userSecuredValueDao.deleteAllForExternalSystemForCurrentUser(system);
    scsActivityLogger.logPerUser().delete().forExternalSystem(system.getKey()).forAllAttributesForCurrentUser().log();
  }

  @Override
  @Transactional
  public void clearAllUserSecuredValues(String username) {
    // This method carries only @Transactional, without the data source or system administrator
    // annotations the other methods use; its rows are selected by username, and the log entry
    // names that username.
    userSecuredValueDao.deleteAllForUserByUsername(username);
    scsActivityLogger.logPerUser().delete().forAllExternalSystemsForUser(username).forAllAttributes().log();;
  }

  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  @RequiresCurrentUserToBeSysAdmin
  public void clearSystemSecuredValues(ExternalSystem system) {
    systemSecuredValueDao.deleteAllForExternalSystem(system);
    scsActivityLogger.logSystemWide().delete().forExternalSystem(system.getKey()).forAllAttributes().log();
  }

  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  @RequiresCurrentUserToBeSysAdmin
  public void clearSecuredValues(ExternalSystem system) {
    // User values are cleared before system values, and each step writes its own audit entry, so a
    // full clear produces two entries.
    clearUserSecuredValues(system);
    clearSystemSecuredValues(system);
  }

  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  @VisibleForTesting
  public void clearAllSecuredValues() {
    // Each delete is logged right after it runs, system-wide first, then per-user.
    systemSecuredValueDao.deleteAll();
    scsActivityLogger.logSystemWide().delete().forAllExternalSystems().forAllAttributes().log();
    userSecuredValueDao.deleteAll();
    scsActivityLogger.logPerUser().delete().forAllExternalSystems().forAllAttributes().log();;
  }

  /**
   * Any failure from the cryptographer becomes an unchecked IllegalStateException whose message
   * includes the cryptographer's string form, so callers need not handle checked exceptions.
   */
  private String encrypt(String value, Cryptographer cryptographer) {
    try {
      return cryptographer.encrypt(value);
    } catch (Exception e) {
      throw new IllegalStateException("Could not encrypt using " + cryptographer, e);
    }
  }

  /**
   * Mirrors encrypt: any decryption failure is rethrown as IllegalStateException, which is what
   * the catch in retrieveUserSecuredValuesMap relies on.
   */
  private String decrypt(String value, Cryptographer cryptographer) {
    try {
      return cryptographer.decrypt(value);
    } catch (Exception e) {
      throw new IllegalStateException("Could not decrypt using " + cryptographer, e);
    }
  }

  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  @VisibleForTesting
  public void deleteAllNonSystem() {
    // Secured values of both kinds are deleted before the external systems themselves are removed
    // by the superclass.
    systemSecuredValueDao.deleteAllNonSystem();
    userSecuredValueDao.deleteAllNonSystem();
    super.deleteAllNonSystem();
  }

  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  @RequiresCurrentUserToBeSysAdmin
  public void updateSystemSecuredValues(Cryptographer oldCryptographer) {
    // The caller supplies the cryptographer the values were encrypted with, and the provider
    // supplies the one to re-encrypt with; passing the provider's current cryptographer as the old
    // one would decrypt and encrypt with the same instance.
    Cryptographer newCryptographer = systemCryptographerProvider.get();
    // The loop only sets new values on the loaded objects and makes no createOrUpdate call; a
    // value that fails to decrypt throws IllegalStateException, a runtime exception on which
    // Spring's transaction handling rolls back by default.
    for (SystemSecuredValue systemSecuredValue : systemSecuredValueDao.getAll()) {
      String oldValue = decrypt(systemSecuredValue.getValue(), oldCryptographer);
      String newValue = encrypt(oldValue, newCryptographer);
      systemSecuredValue.setValue(newValue);
    }

    // One update entry covers all systems and attributes, written only after every value was
    // re-encrypted.
    scsActivityLogger.logSystemWide().update().forAllExternalSystems().forAllAttributes().log();
  }

  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  public void updateUserSecuredValues(Cryptographer oldCryptographer) {
    Cryptographer newCryptographer = userCryptographerProvider.get();
    // Only the current user's values are re-encrypted, so each user's values move to the new
    // cryptographer through that user's own call.
    for (UserSecuredValue userSecuredValue : userSecuredValueDao.getAllForCurrentUser()) {
      String oldValue = decrypt(userSecuredValue.getValue(), oldCryptographer);
      String newValue = encrypt(oldValue, newCryptographer);
      userSecuredValue.setValue(newValue);
    }

    scsActivityLogger.logPerUser().update().forAllExternalSystemsForCurrentUser().forAllAttributesForCurrentUser().log();
  }

  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  @RequiresCurrentUserToBeSysAdmin
  public void delete(Set<Long> ids) {
    // The systems are loaded before the delete so their keys are still available for the audit
    // entries afterwards.
    List<ExternalSystem> systems = getDao().get(ids);
    getDao().delete(ids);
    // The secured values go with their systems, and their removal is audited like clearSecuredValues.
    for (ExternalSystem system : systems) {
      // Both entries are written for every deleted system whether or not it had any secured
      // values.
      scsActivityLogger.logPerUser().delete().forExternalSystem(system.getKey()).forAllAttributes().log();
      scsActivityLogger.logSystemWide().delete().forExternalSystem(system.getKey()).forAllAttributes().log();
    }
  }

  protected InsufficientPrivilegesException buildInsufficientPrivilegesException(String username, Object id) {
    // Uses the same error code as buildObjectNotFoundException, so a caller lacking privileges and
    // a missing system get the same kind of error.
    return new InsufficientPrivilegesException(username, id, ErrorCode.EXTERNAL_SYSTEM_NOT_FOUND_INSUFFICIENT_PRIVILEGES, id);
  }

  protected ObjectNotFoundException buildObjectNotFoundException(Object id) {
    return new ObjectNotFoundException(id, ErrorCode.EXTERNAL_SYSTEM_NOT_FOUND_INSUFFICIENT_PRIVILEGES, id);
  }

  /**
   * Maps each action to the role it requires, for example update to EXTERNAL_SYSTEM_EDITOR and
   * delete to EXTERNAL_SYSTEM_ADMIN; any action not listed throws IllegalArgumentException.
   */
  protected Role requiredRoleFor(Action action) {
    switch (action) {
      case create:
      case setRoleMap:
      case delete:
        return Roles.EXTERNAL_SYSTEM_ADMIN;
      case update:
        return Roles.EXTERNAL_SYSTEM_EDITOR;
      case getRoleMap:
        return Roles.EXTERNAL_SYSTEM_AUDITOR;
      case get:
        return Roles.EXTERNAL_SYSTEM_VIEWER;
      default:
        throw new IllegalArgumentException("Not supported action: " + action.name());
    }
  }

  protected LinkedHashSet<Role> getAllRoles() {
    return ExternalSystem.ALL_ROLES;
  }

  /**
   * Each call is one DAO read to load the owning system, which is how every audit entry gets its
   * system key from an attribute.
   */
  private String getExternalSystemKeyForAttribute(SecuredAttribute attribute) {
    Long sysId = attribute.getExternalSystemId();
    ExternalSystem system = getDao().get(sysId);
    return system.getKey();
  }

  @Override
  public void toLatestVersionForRead(ExternalSystem externalSystem) {
    try {
      // A conversion failure is swallowed and the stored expression is returned unchanged, so an
      // invalid expression never makes a read fail.
      externalSystem.setTestExpression(Expression.convertRuleUuidsToNamesAndTypesToUuids(externalSystem.getTestExpression()));
    } catch (Exception e) {
      if (LOG.isDebugEnabled()) {
        // The failure is logged at debug level only.
        LOG.debug("Could not internalize expression because it was invalid. Original expression returned.", e);
      }
    }
  }

  @Override
  public void toLatestVersionForWrite(ExternalSystem externalSystem) {
    String expressionToTransform = externalSystem.getTestExpression();
    // A system without a test expression is stored as is; the length check and conversion apply
    // only when one is present.
    if (expressionToTransform == null) {
      return;
    }
    // The length is checked before conversion: a 4001-character expression is rejected with the
    // limit and the expression in the error, while a 4000-character one goes on to be converted.
    if (expressionToTransform.length() > 4000) {
      throw new AppianRuntimeException(ErrorCode.EXPRESSION_VALIDATION_EXPRESSION_TOO_LONG, 4000, expressionToTransform);
    }
    try {
      // As on the read side, a conversion failure keeps the original text, so an invalid
      // expression is still saved rather than rejected.
      externalSystem.setTestExpression(Expression.convertRuleNamesAndTypesToUuids(expressionToTransform));
    } catch (Exception e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Could not externalize expression because it was invalid. Original expression persisted.", e);
      }
    }
  }

  /**
   * Returns the fixed column set declared on ExternalSystem.
   */
  public ImmutableSet<String> getNonDatatypeColumns() {
    return ExternalSystem.NON_DATATYPE_COLUMNS;
  }

}
