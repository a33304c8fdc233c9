/*
 * Receives raw role map update results and converts them to KRoleMapUpdateResult instances with
 * the mapper's array converter. Each converted result is then passed to the SecurityAuditLogger
 * for logging.
 */
package com.torneno.security.changelog;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.kougar.mapper.returns.ObjectArrayReturnConverter;
import com.torneno.kougar.mapper.returns.ReturnConversionMap;
import com.torneno.kougar.mapper.returns.RoleMapUpdatesListener;

public class RoleMapUpdatesListenerImpl implements RoleMapUpdatesListener {
    private SecurityAuditLogger securityAuditLogger;

    @Override
    public void onRoleMapUpdate(Object result, ReturnConversionMap returnConversionMap) {
        // The logger is fetched from the application context on the first update and reused
        // afterwards, because this class takes no constructor arguments through which it could
        // receive it.
        if (securityAuditLogger == null) {
            securityAuditLogger = ApplicationContextHolder.getBean(SecurityAuditLogger.class);
        }

        KRoleMapUpdateResult[] roleMapUpdateResult = (KRoleMapUpdateResult[]) new ObjectArrayReturnConverter().convert(KRoleMapUpdateResult[].class, result,
            returnConversionMap);

        for (KRoleMapUpdateResult updateResult : roleMapUpdateResult) {
            securityAuditLogger.logUpdate(updateResult);
        }
    }
}
