// Stand-in for the UI designer's link builder (a host, not rebuilt).
package com.torneno.uidesigner.conf;

import com.torneno.suiteapi.type.TypeService;
import com.torneno.tempo.common.Constants;
import com.torneno.type.cdt.Link;
import com.torneno.type.cdt.LinkLike;

/** Builds hypermedia links: an address, a relation, a title and an HTTP method. */
public final class LinkHelper {

  private LinkHelper() {
  }

  public static Builder builder(String href) {
    return new Builder(href);
  }

  /** A builder that starts as a copy of the given link. */
  public static Builder alias(LinkLike link) {
    Builder b = new Builder(link.getHref()).title(link.getTitle()).method(link.getMethod());
    b.rel = link.getRel();
    return b;
  }

  public static final class Builder {
    private final String href;
    private String rel;
    private String title;
    private String method;

    private Builder(String href) {
      this.href = href;
    }

    public Builder rel(Constants.LinkRel rel) {
      this.rel = rel.toString();
      return this;
    }

    public Builder title(String title) {
      this.title = title;
      return this;
    }

    public Builder method(String method) {
      this.method = method;
      return this;
    }

    public LinkLike build() {
      return fill(new Link());
    }

    public Link buildLink(TypeService typeService) {
      return fill(new Link(typeService));
    }

    private Link fill(Link link) {
      link.setHref(href);
      link.setRel(rel);
      link.setTitle(title);
      link.setMethod(method);
      return link;
    }
  }
}
