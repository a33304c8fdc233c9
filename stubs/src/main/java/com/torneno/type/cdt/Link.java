// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.type.cdt;

import com.torneno.suiteapi.type.TypeService;

import java.io.Serializable;

/** The Link data type. */
public class Link implements LinkLike, Serializable {
    private static final long serialVersionUID = 1L;
    private String href;
    private String rel;
    private String title;
    private String method;

    public Link() {
    }

    public Link(TypeService typeService) {
    }

    @Override
    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    @Override
    public String getRel() {
        return rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public String toString() {
        return "Link[" + rel + " " + method + " " + href + " \"" + title + "\"]";
    }
}
