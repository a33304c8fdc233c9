/*
 * Implements system-level secured value persistence on Hibernate, matching values to attributes
 * through the attribute property.
 */
package com.torneno.security.external.service.impl;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.security.external.ExternalSystem;
import com.torneno.security.external.SecuredAttribute;
import com.torneno.security.external.SystemSecuredValue;

import java.util.List;

import org.hibernate.Session;

public class SystemSecuredValueDaoJpaImpl extends GenericDaoHbImpl<SystemSecuredValue, Long> implements SystemSecuredValueDao{

  public SystemSecuredValueDaoJpaImpl(DaoContext daoContext) {
    super(daoContext);
  }

  @Override
  public SystemSecuredValue getByAttribute(SecuredAttribute attribute) {
    return super.getUniqueResultByProperty("attribute", attribute);
  }

  @Override
  public List<SystemSecuredValue> getAll() {
    return super.getAll();
  }

  @Override
  public void deleteAllForExternalSystem(ExternalSystem system) {
    Session s = getSession();
    // Values are matched by comparing the attribute property against the system's whole attribute
    // list, so one query covers every attribute of the system.
    List<SystemSecuredValue> values = super.getListByProperty("attribute", system.getAttributes());
    for (SystemSecuredValue value : values) {
      // Deletes go through the session and are not flushed here; ExternalSystemDaoJpaImpl.delete
      // flushes after its loop.
      s.delete(value);
    }
  }
}
