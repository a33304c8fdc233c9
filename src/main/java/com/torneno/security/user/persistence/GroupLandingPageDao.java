package com.torneno.security.user.persistence;

import com.torneno.common.persistence.GenericDao;
import com.torneno.security.user.GroupLandingPage;

import java.util.List;
import java.util.Set;

public interface GroupLandingPageDao extends GenericDao<GroupLandingPage, String> {

  /**
   * Ordered by group, then orderIdx. An empty set returns an empty list without a query.
   */
  List<GroupLandingPage> getUrlsForGroups(Set<Long> groupIds);

  /**
   * Ordered by orderIdx first and then by group, the reverse of getUrlsForGroups.
   */
  List<GroupLandingPage> getAll();

    /**
     * Deletes all GroupLandingPages and replaces them with the GroupLandingPages specified in groupLandingPageList
     *
     * @param groupLandingPageList - the new GroupLandingPages to override db values
     */
  void overwriteAll(List<GroupLandingPage> groupLandingPageList);
}
