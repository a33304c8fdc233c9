/*
 * Reads and replaces GroupLandingPage rows through Hibernate. It lists pages for chosen groups, or
 * all pages in a set order, and can rewrite the whole table in one call.
 */
package com.torneno.security.user.persistence.hb;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.rdbms.hb.HibernateCriteriaBuilder;
import com.torneno.security.user.GroupLandingPage;
import com.torneno.security.user.persistence.GroupLandingPageDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;

public class GroupLandingPageDaoHbImpl extends GenericDaoHbImpl<GroupLandingPage, String> implements GroupLandingPageDao {

  public GroupLandingPageDaoHbImpl(DaoContext daoContext) {
    super(daoContext);
  }

  @Override
  public List<GroupLandingPage> getUrlsForGroups(Set<Long> groupIds) {
    // An empty id set returns a new empty list without querying.
    if (groupIds.isEmpty()) {
      return new ArrayList<GroupLandingPage>();
    }
    return new HibernateCriteriaBuilder(getSession(), getEntityName())
      .property("groupId")
      .parameters(groupIds)
      .order(Order.asc("groupId"))
      .order(Order.asc("orderIdx"))
      .getList();
  }

  @Override
  public List<GroupLandingPage> getAll() {
    Criteria crit = getSession().createCriteria(getEntityName());
    // Sorts by orderIdx before groupId, the reverse of getUrlsForGroups, which orders rows first
    // by groupId.
    crit.addOrder(Order.asc("orderIdx"));
    crit.addOrder(Order.asc("groupId"));
    return crit.list();
  }

  @Override
  public void overwriteAll(List<GroupLandingPage> groupLandingPageList) {
    // Deletes first, so a null or empty list leaves no pages at all; null entries in the list are
    // skipped.
    deleteAll();
    if (groupLandingPageList == null || groupLandingPageList.isEmpty()) {
      return;
    }

    for (GroupLandingPage glp : groupLandingPageList) {
      if (glp != null) {
        createOrUpdate(glp);
      }
    }
  }
}
