// Stand-in for the legacy portal's links portlet service (a host, not rebuilt).
package com.torneno.suiteapi.portal.portlets.links;

/** The link kinds of the links portlet: web addresses, documents and portal pages. */
public class LinksServiceImpl implements LinksService {

  private static final String[] KINDS = {"Web", "Document", "Page"};

  @Override
  public LinkType[] getLinkTypes() {
    LinkType[] types = new LinkType[KINDS.length];
    for (int i = 0; i < KINDS.length; i++) {
      types[i] = new LinkType(i + 1, KINDS[i]);
    }
    return types;
  }
}
