// Stand-in for the platform's record id type correction (a host, not rebuilt).
package com.torneno.tempo.rdbms;

import com.torneno.record.domain.RecordTypeSummary;
import com.torneno.type.refs.RecordReferenceRef;
import com.torneno.type.refs.RecordTypeRef;

/**
 * Records of a process-backed record type are process instances whose ids are numbers, but a
 * reference built from a URL carries the id as text. This turns such an id into a Long.
 */
public final class ProcessModelTypeWorkaround {

  private ProcessModelTypeWorkaround() {
  }

  public static RecordReferenceRef correctRecordInstanceIdType(RecordReferenceRef ref, RecordTypeSummary recordType) {
    if (recordType == null || recordType.getSource() != RecordTypeSummary.Source.PROCESS_MODEL
        || !(ref.getId() instanceof String)) {
      return ref;
    }
    String id = ((String) ref.getId()).trim();
    if (!id.matches("-?\\d+")) {
      return ref;
    }
    return new LongIdRef(Long.valueOf(id), ref.getUuid(), ref.getRecordTypeRef());
  }

  private static final class LongIdRef implements RecordReferenceRef {
    private final Long id;
    private final String uuid;
    private final RecordTypeRef recordTypeRef;

    LongIdRef(Long id, String uuid, RecordTypeRef recordTypeRef) {
      this.id = id;
      this.uuid = uuid;
      this.recordTypeRef = recordTypeRef;
    }

    @Override
    public Object getId() {
      return id;
    }

    @Override
    public String getUuid() {
      return uuid;
    }

    @Override
    public RecordTypeRef getRecordTypeRef() {
      return recordTypeRef;
    }
  }
}
