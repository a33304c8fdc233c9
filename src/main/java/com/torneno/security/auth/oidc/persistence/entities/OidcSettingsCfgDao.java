/*
 * DAO contract for OIDC settings entities keyed by Long, extending SpringDao with a list-all query
 * and a lookup by friendly name. The authorization annotations list no roles but set
 * allowForSysAdmins to true.
 */
package com.torneno.security.auth.oidc.persistence.entities;

import com.torneno.common.persistence.SpringDao;
import com.torneno.security.authz.annotation.AuthzTargetInterface;
import com.torneno.security.authz.annotation.RequiresRole;

import java.util.List;
import java.util.Optional;

@AuthzTargetInterface
@RequiresRole(value = {}, allowForSysAdmins = true)
public interface OidcSettingsCfgDao extends SpringDao<OidcSettingsCfg, Long> {

  List<OidcSettingsCfg> getAll();

  // A miss is reported as an empty Optional rather than null.
  Optional<OidcSettingsCfg> getOidcSettingsByFriendlyName(String friendlyName);
}
