// Stand-in for the platform's record type service (a host, not rebuilt; RecordTypeRegistry implements it).
package com.torneno.record.service;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.RecordTypeSummary;
import com.torneno.record.persistence.RecordTypeDao;

public interface RecordTypeService {

  RecordTypeSummary get(Long id, RecordTypeDao.View view) throws ObjectNotFoundException, InsufficientPrivilegesException;
}
