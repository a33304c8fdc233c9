// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.type.cdt;

/** A hypermedia link: where it points, its relation, title and HTTP method. */
public interface LinkLike {
    String getHref();

    String getRel();

    String getTitle();

    String getMethod();
}
