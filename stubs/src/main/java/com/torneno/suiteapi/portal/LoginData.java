// Stand-in for the legacy portal's data loaded at sign-in (a host, not rebuilt).
package com.torneno.suiteapi.portal;

public class LoginData {

  private final Bookmarks bookmarks;
  private final boolean invalidPageReferencesExist;

  public LoginData(PageInfo[] bookmarks, boolean invalidPageReferencesExist) {
    this.bookmarks = new Bookmarks(bookmarks);
    this.invalidPageReferencesExist = invalidPageReferencesExist;
  }

  /** True when some bookmark points at a page that no longer exists. */
  public boolean getInvalidPageReferencesExist() {
    return invalidPageReferencesExist;
  }

  public Bookmarks getBookmarks() {
    return bookmarks;
  }

  /** One page of the user's bookmarked pages. */
  public static class Bookmarks {
    private final PageInfo[] results;

    Bookmarks(PageInfo[] results) {
      this.results = results;
    }

    public Object[] getResults() {
      return results;
    }
  }
}
