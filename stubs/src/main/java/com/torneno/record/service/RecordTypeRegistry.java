// Stand-in for the platform's record type store (a host, not rebuilt): keeps the record types it is
// given in memory, by id.
package com.torneno.record.service;

import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.RecordTypeSummary;
import com.torneno.record.persistence.RecordTypeDao;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The record types known to this program, added by whoever defines them; an unknown id is not found.
 */
public class RecordTypeRegistry implements RecordTypeService {
  private final Map<Long, RecordTypeSummary> recordTypes = new ConcurrentHashMap<>();

  public void add(RecordTypeSummary recordType) {
    recordTypes.put(recordType.getId(), recordType);
  }

  @Override
  public RecordTypeSummary get(Long id, RecordTypeDao.View view) throws ObjectNotFoundException {
    RecordTypeSummary recordType = id == null ? null : recordTypes.get(id);
    if (recordType == null) {
      throw new ObjectNotFoundException(id, ErrorCode.GENERIC_ERROR, id);
    }
    return recordType;
  }
}
