// Stand-in for the legacy portal's links portlet service (a host, not rebuilt).
package com.torneno.suiteapi.portal.portlets.links;

public interface LinksService {

  /** The kinds of link a links portlet can hold. */
  LinkType[] getLinkTypes();
}
