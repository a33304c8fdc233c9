/*
 * Declares User persistence beyond the generic DAO: bulk load by ids, load with a row lock, lookup
 * by one or many usernames, and delete by usernames.
 */
package com.torneno.security.user.persistence;

import com.torneno.common.persistence.GenericDao;
import com.torneno.security.user.User;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface UserDao extends GenericDao<User, Long> {
  List<User> get(Set<Long> ids);
  User getForUpdate(Long id);
  User getByUsername(String username);
  Map<String, User> getByUsername(Set<String> usernames);
  void deleteByUsername(String... usernames);
}
