/*
 * Role map update result for RoleMap values. It names the changed object's type and renders the
 * old and new role maps through a formatter, passing the inherited typeId so the formatter can
 * adjust the output by type.
 */
package com.torneno.security.changelog;

import com.torneno.suiteapi.common.RoleMap;
import com.torneno.suiteapi.type.TypeService;

public class KRoleMapUpdateResult extends RoleMapUpdateResult<RoleMap> {

    private Boolean isInterface;

    public Boolean isInterface() {
        return isInterface;
    }

    public void setIsInterface(Boolean isInterface) {
        this.isInterface = isInterface;
    }

    @Override
    public String getTypeName(TypeService typeService) {
        // Interfaces are labelled directly instead of being looked up by typeId.
        if (isInterface) {
            return "Interface";
        }

        return typeService.getType(typeId).getName();
    }

    @Override
    public String getPreviousRoleMapString(StringFormatter<RoleMap> stringFormatter) {
        return stringFormatter.toLogString(previousRoleMap, typeId);
    }

    @Override
    public String getNewRoleMapString(StringFormatter<RoleMap> stringFormatter) {
        return stringFormatter.toLogString(newRoleMap, typeId);
    }
}
