package com.torneno.security.authz;

import com.torneno.security.auth.SecurityContext;
import com.torneno.security.persistence.ActionDao;
import com.torneno.security.persistence.RoleActionMappingDao;
import com.torneno.security.persistence.csv.ActionDaoCsvImpl;
import com.torneno.security.persistence.csv.RoleActionMappingDaoCsvImpl;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.aopalliance.intercept.MethodInvocation;

/**
 * Authorizes from the role-to-action mapping held by CSV-backed DAOs. The method and invocation
 * arguments are not used.
 */
public class AppianAuthorizationProvider implements AuthorizationProvider {

    private final AuthorizationEventLogger logger;
    /**
     * The DAOs are fixed per instance. Subclasses change lookups by overriding the protected
     * methods below.
     */
    private final RoleActionMappingDao mappingDao = new RoleActionMappingDaoCsvImpl();
    private final ActionDao actionDao = new ActionDaoCsvImpl();

    /**
     * Creates its own event logger, unlike the injecting constructor.
     */
    public AppianAuthorizationProvider() {
        this.logger = new AuthorizationEventLogger();
    }

    public AppianAuthorizationProvider(AuthorizationEventLogger authorizationEventLogger) {
        this.logger = authorizationEventLogger;
    }

    @Override
    public void authorize(
        Method method,
        MethodInvocation methodInvocation,
        SecurityContext secCtx,
        String actionTarget,
        String actionName
    ) {
        try {
            final Set<String> allowedBasedOnTheseRoles = doAuthorize(
                secCtx,
                actionName
            );
            logger.logAllowed(
                secCtx,
                actionTarget,
                actionName,
                allowedBasedOnTheseRoles
            );
        } catch (AuthorizationException e) {
            logger.logDenied(secCtx, actionTarget, actionName, e);
            throw new AppianRuntimeException(e);
        } catch (RuntimeException e) {
            logger.logError(secCtx, actionTarget, actionName, e);
            throw e;
        }
    }

    private Set<String> doAuthorize(
        SecurityContext secCtx,
        String actionName
    ) throws AuthorizationException {
        if (isUserAlwaysAllowed(secCtx)) {
            return null;
        }
        Set<String> userRoles = secCtx.getRoles();
        // An empty set here denies every user except the always-allowed ones.
        Set<String> rolesAllowingAction = getRolesAllowingAction(actionName);

        return getAuthorizedUserRolesOrThrow(
            secCtx,
            actionName,
            userRoles,
            rolesAllowingAction
        );
    }

    /**
     * Returns the set of roles associated with the given action.
     *
     * <p>
     * NOTE: Action name must be in the form "fully.qualified.InterfaceName.methodName"
     *
     * @param actionName action name for which to find the associated roles
     * @return set of roles names
     */
    protected Set<String> getRolesAllowingAction(String actionName) {
        return mappingDao.getRolesForAction(actionName);
    }

    /**
     * Get a set of all the actions a given role is allowed to execute.
     *
     * @param roleName name of the role
     * @return Set of action names
     */
    protected Set<String> getActionsAllowedByRole(String roleName) {
        return mappingDao.getActionsForRole(roleName);
    }

    /**
     * Returns a Set representing all actions known to Appian.
     *
     * @return a Set of action names
     */
    protected Set<String> getActionsToRolesMap() {
        // Returns action names only, copied into a new mutable HashSet.
        return new HashSet<>(Action.getNames(actionDao.getAll()));
    }

}
