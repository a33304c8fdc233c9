/*
 * Defines a fixed catalogue of Role constants, each pairing a numeric id with a string name, and
 * indexes them by name in an immutable map built once when the class initializes. Callers turn a
 * role name into its constant through getRoleNameToRoleMap. A constant that is declared but not
 * added to the builder chain cannot be found by name. Lookups use the name only, so the ids play
 * no part in the map.
 */
package com.torneno.security.acl;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Every member is static final and set during class initialization, so the constants and the
 * lookup map are both ready before any caller can reach them.
 */
public final class Roles {
  /**
   * The map keys on the name, so each new constant's name must differ from every existing one. Ids
   * are not checked for uniqueness anywhere here, and the declaration order does not follow id
   * order.
   */
  public static final Role TEMPO_FEED_EDITOR = new Role(1L, "editor");
  public static final Role TEMPO_FEED_ADMIN = new Role(2L, "administrator");
  public static final Role TEMPO_FEED_ENTRY_VIEWER = new Role(3L, "tp_feed_entry_viewer");
  public static final Role CUSTOM_DATA_VIEWER = new Role(4L, "custom_data_viewer");
  public static final Role CUSTOM_DATA_EDITOR = new Role(5L, "custom_data_editor");
  public static final Role RECORD_TYPE_VIEWER = new Role(6L, "record_type_viewer");
  public static final Role RECORD_TYPE_ADMIN = new Role(7L, "record_type_administrator");
  public static final Role RECORD_TYPE_EDITOR = new Role(8L, "record_type_editor");
  public static final Role RECORD_TYPE_AUDITOR = new Role(9L, "record_type_auditor");
  /**
   * Ids 38 and 39 sit among the record type roles even though their numbers come after 37, so the
   * declarations are grouped by feature, not by id.
   */
  public static final Role RECORD_TYPE_DATA_STEWARD = new Role(38L, "record_type_data_steward");
  public static final Role RECORD_TYPE_PROD_DATA_STEWARD = new Role(39L, "record_type_prod_data_steward");
  /**
   * Report role names come from UiContainerRole rather than literals, so they change whenever its
   * names change. Because the map rejects duplicate keys, such a name must not equal any other
   * role's name here; if it matched "editor", for example, class initialization would fail.
   */
  public static final Role REPORT_ADMIN = new Role(10L, UiContainerRole.ADMINISTRATOR.getRoleName());
  public static final Role REPORT_EDITOR = new Role(11L, UiContainerRole.EDITOR.getRoleName());
  public static final Role REPORT_AUDITOR = new Role(12L, UiContainerRole.AUDITOR.getRoleName());
  public static final Role REPORT_VIEWER = new Role(13L, UiContainerRole.VIEWER.getRoleName());
  public static final Role EXTERNAL_SYSTEM_ADMIN = new Role(14L, "external_system_administrator");
  public static final Role EXTERNAL_SYSTEM_EDITOR = new Role(15L, "external_system_editor");
  public static final Role EXTERNAL_SYSTEM_AUDITOR = new Role(16L, "external_system_auditor");
  public static final Role EXTERNAL_SYSTEM_VIEWER = new Role(17L, "external_system_viewer");
  public static final Role WEB_API_ADMIN = new Role(18L, "web_api_administrator");
  public static final Role WEB_API_EDITOR = new Role(19L, "web_api_editor");
  public static final Role WEB_API_AUDITOR = new Role(20L, "web_api_auditor");
  public static final Role WEB_API_VIEWER = new Role(21L, "web_api_viewer");
  public static final Role SITE_ADMIN = new Role(22L, "site_administrator");
  public static final Role SITE_EDITOR = new Role(23L, "site_editor");
  public static final Role SITE_AUDITOR = new Role(24L, "site_auditor");
  public static final Role SITE_VIEWER = new Role(25L, "site_viewer");
  public static final Role FEATURE_FLAG_ADMIN = new Role(26L, "feature_flag_administrator");
  public static final Role FEATURE_FLAG_EDITOR = new Role(27L, "feature_flag_editor");
  public static final Role FEATURE_FLAG_VIEWER = new Role(28L, "feature_flag_viewer");
  public static final Role PORTAL_ADMIN = new Role(29L, "portal_administrator");
  public static final Role PORTAL_EDITOR = new Role(30L, "portal_editor");
  public static final Role PORTAL_VIEWER = new Role(31L, "portal_viewer");
  public static final Role TRANSLATION_SET_ADMIN = new Role(32L, "translation_set_administrator");
  public static final Role TRANSLATION_SET_EDITOR = new Role(33L, "translation_set_editor");
  public static final Role TRANSLATION_SET_VIEWER = new Role(34L, "translation_set_viewer");
  public static final Role MINING_PROCESS_ANALYST = new Role(36L, "mining_process_analyst");
  public static final Role MINING_PROCESS_VIEWER = new Role(37L, "mining_process_viewer");
  public static final Role DOCUMENT_CHAT_ADMINISTRATOR = new Role(40L, "document_chat_administrator");
  public static final Role DOCUMENT_CHAT_VIEWER = new Role(41L, "document_chat_viewer");
  public static final Role CONTROL_PANEL_ADMINISTRATOR = new Role(42L, "control_panel_administrator");
  public static final Role CONTROL_PANEL_EDITOR = new Role(43L, "control_panel_editor");
  public static final Role CONTROL_PANEL_VIEWER = new Role(44L, "control_panel_viewer");
  public static final Role SSA_LIBRARY_OBJECT_EDITOR = new Role(45L, "ssa_library_object_editor");
  public static final Role SSA_LIBRARY_OBJECT_VIEWER = new Role(46L, "ssa_library_object_viewer");
  public static final Role MESSAGE_EXECUTOR_ADMIN = new Role(47L, "msg_executor_administrator");
  public static final Role MESSAGE_EXECUTOR_EDITOR = new Role(48L, "msg_executor_editor");
  /**
   * Constants must stay declared above the map, because static initializers run in textual order.
   * A constant placed below it would still be null when the builder calls getName() on it, and
   * class initialization would fail.
   */
  public static final Role MESSAGE_EXECUTOR_VIEWER = new Role(49L, "msg_executor_viewer");
  // IMPORTANT!!! Whenever you add a role constant here, you need to map it in roleNameToRole

  static final Map<String, Role> roleNameToRole = new ImmutableMap.Builder<String, Role>()
      .putAll(ImmutableMap.of(TEMPO_FEED_EDITOR.getName(), TEMPO_FEED_EDITOR,
          TEMPO_FEED_ADMIN.getName(), TEMPO_FEED_ADMIN,
          TEMPO_FEED_ENTRY_VIEWER.getName(), TEMPO_FEED_ENTRY_VIEWER,
          CUSTOM_DATA_VIEWER.getName(), CUSTOM_DATA_VIEWER,
          CUSTOM_DATA_EDITOR.getName(), CUSTOM_DATA_EDITOR))
      .put(RECORD_TYPE_VIEWER.getName(), RECORD_TYPE_VIEWER)
      .put(RECORD_TYPE_ADMIN.getName(), RECORD_TYPE_ADMIN)
      .put(RECORD_TYPE_EDITOR.getName(), RECORD_TYPE_EDITOR)
      .put(RECORD_TYPE_AUDITOR.getName(), RECORD_TYPE_AUDITOR)
      .put(RECORD_TYPE_DATA_STEWARD.getName(), RECORD_TYPE_DATA_STEWARD)
      .put(RECORD_TYPE_PROD_DATA_STEWARD.getName(), RECORD_TYPE_PROD_DATA_STEWARD)
      .put(REPORT_ADMIN.getName(), REPORT_ADMIN)
      .put(REPORT_EDITOR.getName(), REPORT_EDITOR)
      .put(REPORT_AUDITOR.getName(), REPORT_AUDITOR)
      .put(REPORT_VIEWER.getName(), REPORT_VIEWER)
      .put(EXTERNAL_SYSTEM_ADMIN.getName(), EXTERNAL_SYSTEM_ADMIN)
      .put(EXTERNAL_SYSTEM_EDITOR.getName(), EXTERNAL_SYSTEM_EDITOR)
      .put(EXTERNAL_SYSTEM_AUDITOR.getName(), EXTERNAL_SYSTEM_AUDITOR)
      .put(EXTERNAL_SYSTEM_VIEWER.getName(), EXTERNAL_SYSTEM_VIEWER)
      .put(WEB_API_ADMIN.getName(), WEB_API_ADMIN)
      .put(WEB_API_EDITOR.getName(), WEB_API_EDITOR)
      .put(WEB_API_AUDITOR.getName(), WEB_API_AUDITOR)
      .put(WEB_API_VIEWER.getName(), WEB_API_VIEWER)
      .put(SITE_ADMIN.getName(), SITE_ADMIN)
      .put(SITE_EDITOR.getName(), SITE_EDITOR)
      .put(SITE_AUDITOR.getName(), SITE_AUDITOR)
      .put(SITE_VIEWER.getName(), SITE_VIEWER)
      .put(FEATURE_FLAG_ADMIN.getName(), FEATURE_FLAG_ADMIN)
      .put(FEATURE_FLAG_EDITOR.getName(), FEATURE_FLAG_EDITOR)
      .put(FEATURE_FLAG_VIEWER.getName(), FEATURE_FLAG_VIEWER)
      .put(PORTAL_ADMIN.getName(), PORTAL_ADMIN)
      .put(PORTAL_EDITOR.getName(), PORTAL_EDITOR)
      .put(PORTAL_VIEWER.getName(), PORTAL_VIEWER)
      .put(TRANSLATION_SET_ADMIN.getName(), TRANSLATION_SET_ADMIN)
      .put(TRANSLATION_SET_EDITOR.getName(), TRANSLATION_SET_EDITOR)
      .put(TRANSLATION_SET_VIEWER.getName(), TRANSLATION_SET_VIEWER)
      .put(MINING_PROCESS_ANALYST.getName(), MINING_PROCESS_ANALYST)
      .put(MINING_PROCESS_VIEWER.getName(), MINING_PROCESS_VIEWER)
      .put(DOCUMENT_CHAT_ADMINISTRATOR.getName(), DOCUMENT_CHAT_ADMINISTRATOR)
      .put(DOCUMENT_CHAT_VIEWER.getName(), DOCUMENT_CHAT_VIEWER)
      .put(CONTROL_PANEL_ADMINISTRATOR.getName(), CONTROL_PANEL_ADMINISTRATOR)
      .put(CONTROL_PANEL_EDITOR.getName(), CONTROL_PANEL_EDITOR)
      .put(CONTROL_PANEL_VIEWER.getName(), CONTROL_PANEL_VIEWER)
      .put(SSA_LIBRARY_OBJECT_EDITOR.getName(), SSA_LIBRARY_OBJECT_EDITOR)
      .put(SSA_LIBRARY_OBJECT_VIEWER.getName(), SSA_LIBRARY_OBJECT_VIEWER)
      .put(MESSAGE_EXECUTOR_ADMIN.getName(), MESSAGE_EXECUTOR_ADMIN)
      .put(MESSAGE_EXECUTOR_EDITOR.getName(), MESSAGE_EXECUTOR_EDITOR)
      .put(MESSAGE_EXECUTOR_VIEWER.getName(), MESSAGE_EXECUTOR_VIEWER)
      .build();

  /**
   * @return Immutable Map containing all valid appian roles
   */
  public static Map<String, Role> getRoleNameToRoleMap() {
    // Returns the one shared ImmutableMap built at class load. Guava's build() rejects duplicate
    // keys, so two roles sharing a name break class initialization. Callers who try to put or
    // remove entries get UnsupportedOperationException. Iteration follows builder insertion order,
    // and get with an unknown name returns null.
    return roleNameToRole;
  }

  /**
   * The private constructor keeps the class a pure static holder, since no instance is needed to
   * reach the constants or the map.
   */
  private Roles() {}
}
