/*
 * Implements the isOidcAuthGroupUnique expression function in the SYS domain. It returns false as
 * soon as the given group uuid is found in any source, and true only when none of them uses it.
 */
package com.torneno.security.auth.oidc;

import com.torneno.core.API;
import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentValueList;
import com.torneno.security.auth.OidcSSOsManager;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.cdt.OidcSettingsDto;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks that the given auth group uuid is not used by any of the given oidcSettings,
 * by the SAML settings or as the MFA group.
 */
public class IsOidcAuthGroupUniqueFunction extends Function {

  private final OidcSSOsManager oidcSSOsManager;

  private final ExtendedDataTypeProvider extendedDataTypeProvider;

  private static final String FN_NAME = "isOidcAuthGroupUnique";

  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  public IsOidcAuthGroupUniqueFunction(OidcSSOsManager oidcSSOsManager, ExtendedDataTypeProvider extendedDataTypeProvider) {
    this.oidcSSOsManager = oidcSSOsManager;
    this.extendedDataTypeProvider = extendedDataTypeProvider;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext appianScriptContext) throws ScriptException {
    // The first argument is stringified, so it must be non-null; the second is read as a list of
    // OIDC settings values.
    String authGroupUuid = value[0].getValue().toString();
    FluentValueList oidcSettingsValueList = FluentValueList.createFromExisting(value[1]);
    // Checking the OIDC settings in the CDT array
    Iterator<Value> oidcSettingsValueIt = oidcSettingsValueList.iterator();
    while (oidcSettingsValueIt.hasNext()) {
      Value oidcSettingsValue = oidcSettingsValueIt.next();
      // Each element is converted to a typed value and wrapped in a DTO so its authentication
      // group uuid can be read. StringUtils.equals is null-safe, so settings with no group never
      // match the non-null uuid.
      OidcSettingsDto oidcSettingsDto = new OidcSettingsDto(API.valueToTypedValue(oidcSettingsValue), extendedDataTypeProvider);
      if (StringUtils.equals(oidcSettingsDto.getAuthenticationGroupUuid(), authGroupUuid)) {
        return Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
      }
    }
    // Checking the SAML settings and the MFA group
    if (oidcSSOsManager.getSamlSettingsGroupUuids().contains(authGroupUuid) || StringUtils.equals(oidcSSOsManager.getMfaGroupUuid(), authGroupUuid)) {
      return Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
    }
    return Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE);
  }
}
