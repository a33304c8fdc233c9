/*
 * Lists the built-in roles, each pairing a lower-case role name used in authorization checks with
 * the identifier of the system group behind it. AnnotationAuthorizationProvider turns
 * @RequiresRole values into these names through getName and compares them with the caller's role
 * strings. getGroupId resolves a directory id from the group identifier.
 */
package com.torneno.security.authz;

/**
 * Model of system roles.
 */
public enum SystemRole {

    APP_USER("app-user", "SYSTEM_GROUP_ROLE_APPLICATION_USERS"),
    DESIGNER("designer", "SYSTEM_GROUP_ROLE_DESIGNERS"),
    QUICK_APP_CREATOR("quick-app-creator", "SYSTEM_GROUP_ROLE_QUICK_APP_CREATORS"),
    PROCESS_MODEL_CREATOR("process-model-creator", "SYSTEM_GROUP_PROCESS_MODEL_CREATORS"),
    TEMPO_BROADCAST_TARGETS("tempo-broadcast-targets", "SYSTEM_GROUP_TEMPO_BROADCAST_TARGETS"),
    TEMPO_GLOBAL_MESSAGE_AUTHORS("tempo-global-message-authors", "SYSTEM_GROUP_TEMPO_GLOBAL_MESSAGE_AUTHORS"),
    SERVICE_ACCOUNT("service-account", "SYSTEM_GROUP_ROLE_SERVICE_ACCOUNTS"),
    TEMPO_USER("tempo-user", "SYSTEM_GROUP_ROLE_TEMPO_USERS"),
    RPA_OPERATIONS_MANAGER("rpa-operations-manager", "SYSTEM_GROUP_ROLE_RPA_OPERATIONS_MANAGERS"),
    HEALTH_CHECK_VIEWER("health-check-viewer", "SYSTEM_GROUP_ROLE_HEALTH_CHECK_VIEWERS"),
    FEATURE_FLAG_EDITOR("feature-flag-editor", "SYSTEM_GROUP_ROLE_FEATURE_FLAG_EDITORS"),
    DATABASE_VIEWER("database-viewer", "SYSTEM_GROUP_ROLE_DATABASE_VIEWERS"),
    DATABASE_EDITOR("database-editor", "SYSTEM_GROUP_ROLE_DATABASE_EDITORS"),
    DATABASE_USERS("database-users", "SYSTEM_GROUP_ROLE_DATABASE_SCHEMA_ACCESSORS"),
    /**
     * This is the only group identifier here without the SYSTEM_GROUP_ prefix.
     */
    DATABASE_ADMINISTRATOR("database-administrator", "APPIAN.CLOUD.DB.ADMIN"),
    SBAF_USER("sbaf-user", "SYSTEM_GROUP_ROLE_SBAF_USERS"),
    /**
     * The role name differs from the constant name, so match this role by its string, not by the
     * constant.
     */
    PROCESS_MINING_WORKFLOW_CONVERTER("process-mining-app-builders", "SYSTEM_GROUP_ROLE_PROCESS_MINING_WORKFLOW_CONVERTERS"),
    DESIGN_LIBRARY_EDITORS("design-library-editors", "SYSTEM_GROUP_ROLE_DESIGN_LIBRARY_EDITORS"),
    PROCESS_MINING_ANALYSTS("process-mining-analysts", "SYSTEM_GROUP_ROLE_PROCESS_MINING_ANALYSTS"),
    PROCESS_MINING_VIEWERS("process-mining-viewers", "SYSTEM_GROUP_ROLE_PROCESS_MINING_VIEWERS"),
    BUSINESS_ANALYSTS("business-analysts", "SYSTEM_GROUP_ROLE_BUSINESS_ANALYSTS"),
    REPORT_CREATORS("report-creators", "SYSTEM_GROUP_ROLE_REPORT_CREATORS"),
    DATA_GOVERNORS("data-governors", "SYSTEM_GROUP_ROLE_DATA_GOVERNORS"),
    STUDIO_EDITORS("studio-editors", "SYSTEM_GROUP_ROLE_STUDIO_EDITORS"),
    /**
     * As with PROCESS_MINING_WORKFLOW_CONVERTER, the role string does not follow the constant
     * name.
     */
    KNOWLEDGE_CHAT_ADMINISTRATORS("enterprise-copilot-administrators", "SYSTEM_GROUP_ROLE_ENTERPRISE_COPILOT_ADMINISTRATORS"),
    OIDC_HTTP_CONNECTED_SYSTEM_USER("oidc-http-connected-system-user", "SYSTEM_GROUP_ROLE_OIDC_HTTP_CONNECTED_SYSTEM_USERS"),
    CONTROL_PANEL_USERS("control-panel-users", "SYSTEM_GROUP_ROLE_CONTROL_PANEL_USERS");

    /**
     * Distinct from Enum.name(): DESIGNER.name() is DESIGNER, while this field holds designer.
     */
    private final String name;
    /**
     * Holds symbolic identifier strings such as SYSTEM_GROUP_ROLE_DESIGNERS, not UUID-formatted
     * values.
     */
    private final String groupUuid;

    SystemRole(
            String name,
            String groupUuid
    ) {
        this.name = name;
        this.groupUuid = groupUuid;
    }

    /**
     * Returns the descriptive name of this role.
     *
     * @return the descriptive name of this role
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the UUID of the system group associated with this role.
     *
     * @return the UUID of the system group associated with this role
     */
    public String getGroupUuid() {
        return groupUuid;
    }

    /** The id of the system group in the directory. */
    public Long getGroupId() {
        // Computed from groupUuid on every call; nothing is cached in the enum.
        return SystemRoleAeImpl.groupIdOf(groupUuid);
    }

}
