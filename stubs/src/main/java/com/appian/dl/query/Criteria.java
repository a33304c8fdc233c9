// Stand-in for the platform data layer (a host, not rebuilt): query description objects.
package com.appian.dl.query;

/** A filter over the rows of an entity: a field comparison or a logical combination of filters. */
public interface Criteria {
}
