/*
 * Declares persistence for per-user secured values. Lookups and deletes are scoped to the current
 * user, a named user, a whole external system or one attribute, and the attribute delete returns
 * the count of removed rows.
 */
package com.torneno.security.external.service.impl;

import com.torneno.common.persistence.GenericDao;
import com.torneno.security.external.ExternalSystem;
import com.torneno.security.external.SecuredAttribute;
import com.torneno.security.external.UserSecuredValue;

import java.util.List;

public interface UserSecuredValueDao extends GenericDao<UserSecuredValue, Long>{
  UserSecuredValue getByAttribute(SecuredAttribute attribute);

  List<UserSecuredValue> getAllForCurrentUser();

  void deleteAllForExternalSystem(ExternalSystem system);

  void deleteAllForUserByUsername(String username);

  void deleteAllForExternalSystemForCurrentUser(ExternalSystem system);

  int deleteAllForSecuredAttribute(SecuredAttribute attribute);

}
