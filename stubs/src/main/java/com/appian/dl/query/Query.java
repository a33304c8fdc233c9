// Stand-in for the platform data layer (a host, not rebuilt): query description objects.
package com.appian.dl.query;

public interface Query {

  /** The filter, or null for all rows. */
  Criteria getCriteria();

  /** The page to return, or null for all rows unsorted. */
  PagingInfo getPagingInfo();
}
