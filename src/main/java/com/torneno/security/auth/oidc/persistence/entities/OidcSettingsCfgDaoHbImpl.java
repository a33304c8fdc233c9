/*
 * Hibernate-based implementation of the OIDC settings DAO. It inherits generic data access from
 * GenericDaoHbImpl, reports OidcSettingsCfg as its entity class, and resolves friendly-name
 * lookups with a unique-result property query.
 */
package com.torneno.security.auth.oidc.persistence.entities;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;

import java.util.List;
import java.util.Optional;

public class OidcSettingsCfgDaoHbImpl extends GenericDaoHbImpl<OidcSettingsCfg, Long> implements OidcSettingsCfgDao {

  private static final String FRIENDLY_NAME_COLUMN_NAME = "friendly_name";

  public OidcSettingsCfgDaoHbImpl(DaoContext daoContext) {
    super(daoContext);
  }

  @Override
  public List<OidcSettingsCfg> getAll() {
    return super.getAll();
  }

  public Class<OidcSettingsCfg> getEntityClass() {
    return OidcSettingsCfg.class;
  }

  @Override
  public Optional<OidcSettingsCfg> getOidcSettingsByFriendlyName(String friendlyName) {
    // A null or empty name returns an empty Optional without querying. Otherwise a missing row
    // becomes empty through ofNullable, for example "" yields empty before
    // getUniqueResultByProperty is reached.
    if (friendlyName == null || friendlyName.isEmpty()) {
      return Optional.empty();
    }
    return Optional.ofNullable(getUniqueResultByProperty(FRIENDLY_NAME_COLUMN_NAME, friendlyName));
  }
}
