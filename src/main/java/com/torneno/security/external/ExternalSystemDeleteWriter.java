/*
 * Deletes a batch of external systems by id when run as an expression Writer. The ids go to the
 * service as a set, and that same set is reported on failure.
 */
package com.torneno.security.external;

import com.torneno.security.external.service.ExternalSystemService;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.expression.Writer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ExternalSystemDeleteWriter implements Writer {

  private ExternalSystemService service;
  private Long[] ids;

  public ExternalSystemDeleteWriter(ExternalSystemService service, Long[] ids) {
    this.service = service;
    this.ids = ids;
  }

  public void execute() {
    if (ids.length == 0) {
      return;
    }

    // The HashSet collapses repeated ids, so [3, 3, 7] is sent as {3, 7}.
    Set<Long> systemIds = new HashSet<>(Arrays.asList(ids));
    try {
      service.delete(systemIds);
    } catch (Exception e) {
      throw new AppianRuntimeException(e, ErrorCode.EXTERNAL_SYSTEM_DELETE_WRITER_ERROR, systemIds, e.getMessage());
    }
  }

}
