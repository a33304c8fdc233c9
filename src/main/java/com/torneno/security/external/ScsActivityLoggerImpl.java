/*
 * Writes audit rows for credential-store activity to a dedicated log4j logger. A caller picks a
 * scope with logPerUser or logSystemWide, sets the action and the system and attribute targets on
 * the returned builder, then calls log. log adds the current user's name, the calling plugin key
 * and the audit location. The CSV layout names the columns: a timestamp it adds itself, followed
 * by the seven values log supplies, in the same order.
 */
package com.torneno.security.external;

import com.torneno.common.logging.CsvLayout;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.changelog.AuditLocation;
import com.torneno.security.changelog.AuditLogLocationService;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.log4j.Logger;

public class ScsActivityLoggerImpl implements ScsActivityLogger {

  private static final Logger SCS_LOG = Logger.getLogger("com.appian.audit.secure-credentials-store");

  // Field column names
  static final String TIMESTAMP = "Timestamp";
  static final String USERNAME = "Username";
  static final String ACTION = "Action";
  static final String SCOPE = "Scope";
  static final String EXTERNAL_SYSTEM_KEY = "External system key";
  static final String ATTRIBUTE_KEY = "Attribute key";
  static final String PLUGIN = "Plugin";
  static final String SOURCE = "Source";

  /**
   * Columns after TIMESTAMP must line up with the list built in log; adding a column means
   * changing both.
   */
  private static final List<String> FIELD_NAMES = ImmutableList.of(
      TIMESTAMP, USERNAME, ACTION, SCOPE, EXTERNAL_SYSTEM_KEY, ATTRIBUTE_KEY, PLUGIN, SOURCE);

  // Scopes
  private static final String PER_USER = "Per-User";
  private static final String SYSTEM_WIDE = "System-Wide";

  private static final String ALL_EXTERNAL_SYSTEMS = "ALL";
  /**
   * Followed by a user name, e.g. "ALL for user1".
   */
  private static final String ALL_EXTERNAL_SYSTEMS_FOR_USER = "ALL for ";

  private static final String ALL_ATTRIBUTES = "ALL";
  private static final String ALL_ATTRIBUTES_FOR_USER = "ALL for ";

  private final SecurityContextProvider securityContextProvider;
  private final PluginKeyProvider pluginKeyProvider;

  /**
   * toString gives the capitalized word written to the Action column.
   */
  public enum ActionType {
    CREATE("Create"), READ("Read"), UPDATE("Update"), DELETE("Delete");

    private final String action;

    ActionType(String action) {
      this.action = action;
    }

    @Override
    public String toString() {
      return action;
    }
  }

  public ScsActivityLoggerImpl(SecurityContextProvider securityContextProvider,
                               PluginKeyProvider pluginKeyProvider) {
    this.securityContextProvider = securityContextProvider;
    this.pluginKeyProvider = pluginKeyProvider;
  }

  @Override
  public ScsLoggerBuilder logSystemWide() {
    return new ScsLoggerBuilder(SYSTEM_WIDE);
  }

  @Override
  public ScsLoggerBuilder logPerUser() {
    return new ScsLoggerBuilder(PER_USER);
  }


  public static class ScsActivityLoggerCsvLayout extends CsvLayout {
    public ScsActivityLoggerCsvLayout() {
      setColumnNamesList(FIELD_NAMES);
      setAddTimestamp(true);
    }
  }

  /**
   * An inner, non-static class, so each builder reads the outer instance's security context and
   * plugin key providers. Every setter overwrites the earlier value, so the last call wins.
   */
  public class ScsLoggerBuilder {
    ActionType actionType;
    String systemKey;
    String attrKey;
    String scope;


    private ScsLoggerBuilder(String scope) {
      this.scope = scope;
    }

    public ScsLoggerBuilder create() {
      actionType = ActionType.CREATE;
      return this;
    }

    public ScsLoggerBuilder read() {
      actionType = ActionType.READ;
      return this;
    }

    public ScsLoggerBuilder update() {
      actionType = ActionType.UPDATE;
      return this;
    }

    public ScsLoggerBuilder delete() {
      actionType = ActionType.DELETE;
      return this;
    }

    public ScsLoggerBuilder forExternalSystem(String systemKey) {
      this.systemKey = systemKey;
      return this;
    }

    public ScsLoggerBuilder forAllExternalSystems() {
      systemKey = ALL_EXTERNAL_SYSTEMS;
      return this;
    }

    public ScsLoggerBuilder forAllExternalSystemsForUser(String username) {
      systemKey = ALL_EXTERNAL_SYSTEMS_FOR_USER + username;
      return this;
    }

    public ScsLoggerBuilder forAllExternalSystemsForCurrentUser() {
      return forAllExternalSystemsForUser(loggedInUser());
    }

    public ScsLoggerBuilder forAttribute(String attrKey) {
      this.attrKey = attrKey;
      return this;
    }

    public ScsLoggerBuilder forAllAttributes() {
      attrKey = ALL_ATTRIBUTES;
      return this;
    }

    public ScsLoggerBuilder forAllAttributesForUser(String username) {
      attrKey = ALL_ATTRIBUTES_FOR_USER + username;
      return this;
    }

    public ScsLoggerBuilder forAllAttributesForCurrentUser() {
      return forAllAttributesForUser(loggedInUser());
    }

    private String loggedInUser() {
      // The user name is read from the security context at each call, so the ForCurrentUser
      // methods capture it when they run and log reads it again.
      return securityContextProvider.get().getName();
    }

    /**
     * Log an activity for SCS that can include the following fields, 
     * each of which come from {@link ScsActivityLoggerImpl}
     * Timestamp, Username, Action, Scope, External system key, Attribute key, Plugin, Source
     */
    public void log() {
      // When INFO is off, no work is done at all, including the plugin key lookup.
      if (!SCS_LOG.isInfoEnabled()) return;
      String pluginKey = pluginKeyProvider.getPluginKey();
      if (pluginKey == null) {
        // A class loader with no known plugin is logged as "N/A".
        pluginKey = "N/A";
      }

      AuditLocation auditLocation = AuditLogLocationService.getCurrentLocation()
          .orElse(AuditLogLocationService.Location.DEFAULT);

      // One of create, read, update or delete must be called first because actionType is
      // dereferenced here; systemKey and attrKey may stay null.
      List data = Lists.newArrayList(loggedInUser(), actionType.toString(), scope,
          systemKey, attrKey, pluginKey, auditLocation.getName());

      SCS_LOG.info(data);
    }
  }

}
