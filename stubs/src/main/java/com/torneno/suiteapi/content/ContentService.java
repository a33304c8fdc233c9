// Stand-in for the platform's content store service (a host, not rebuilt).
package com.torneno.suiteapi.content;

import com.torneno.suiteapi.knowledge.Document;

public interface ContentService {

  /** The id of the content item (document or folder) with the given uuid. */
  Long getIdByUuid(String uuid) throws ContentException;

  /**
   * The given version ({@link ContentConstants#VERSION_CURRENT} for the newest) of a document.
   *
   * @param forEdit true when the caller will change the document (the store makes no difference)
   */
  Document[] download(Long id, Integer version, boolean forEdit) throws ContentException;

  void reactivate(Long id) throws ContentException;

  /**
   * @param recursive true to deactivate a folder's content as well
   */
  void deactivate(Long id, boolean recursive) throws ContentException;

  /** Moves a content item into a folder. */
  void move(Long id, Long folderId) throws ContentException;

  /** Creates a top-level folder with the given uuid and name, and returns its id. */
  Long createRootFolder(String uuid, String name) throws ContentException;
}
