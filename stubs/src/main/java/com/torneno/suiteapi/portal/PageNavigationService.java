// Stand-in for the legacy portal's page navigation service (a host, not rebuilt).
package com.torneno.suiteapi.portal;

public interface PageNavigationService {

  /** The user's home page; fails when the user has none or may not see it. */
  PageInfo getHomePage();

  /** The user's bookmarks, sorted, from startIndex, at most batchSize of them. */
  LoginData getLoginData(int startIndex, int batchSize, int sortBy, int sortOrder);

  /** Removes the user's bookmarks to pages that no longer exist. */
  void cleanUpPageReferences();
}
