package com.torneno.common.query;

import com.torneno.suiteapi.common.paging.PagingInfo;

import java.util.List;

/**
 * Which rows (criteria, null for all), which page of them, and which fields of each.
 */
public interface Query {
  Criteria getCriteria();

  PagingInfo getPagingInfo();

  List<String> getSelection();
}
