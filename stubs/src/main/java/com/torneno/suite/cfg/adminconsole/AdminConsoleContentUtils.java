// Stand-in for the admin console's content helpers (a host, not rebuilt).
package com.torneno.suite.cfg.adminconsole;

import com.torneno.suiteapi.content.ContentException;
import com.torneno.suiteapi.content.ContentService;

public class AdminConsoleContentUtils {

  /**
   * The id of the top-level folder whose uuid is the given key, created with the given name when
   * it does not exist yet.
   */
  public Long getOrCreateRootFolder(ContentService contentService, String key, String name) throws ContentException {
    try {
      return contentService.getIdByUuid(key);
    } catch (ContentException notFound) {
      return contentService.createRootFolder(key, name);
    }
  }
}
