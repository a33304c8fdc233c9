/*
 * Declares persistence for system-level values stored per secured attribute: the value for one
 * attribute, a listing of all values, and deletion of every value tied to a system's attributes.
 */
package com.torneno.security.external.service.impl;

import com.torneno.common.persistence.GenericDao;
import com.torneno.security.external.ExternalSystem;
import com.torneno.security.external.SecuredAttribute;
import com.torneno.security.external.SystemSecuredValue;

import java.util.List;

public interface SystemSecuredValueDao extends GenericDao<SystemSecuredValue, Long>{
  public SystemSecuredValue getByAttribute(SecuredAttribute attribute);

  public List<SystemSecuredValue> getAll();

  public void deleteAllForExternalSystem(ExternalSystem system);
}
