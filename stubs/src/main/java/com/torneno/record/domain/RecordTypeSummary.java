// Stand-in for the platform's record type summary (a host, not rebuilt).
package com.torneno.record.domain;

/** The main facts of a record type: its id, uuid, name and where its records come from. */
public class RecordTypeSummary {

  /** Where a record type's records come from. */
  public enum Source {
    /** Process instances: the record ids are process ids (numbers). */
    PROCESS_MODEL,
    DATA_STORE_ENTITY,
    EXPRESSION
  }

  private final Long id;
  private final String uuid;
  private final String name;
  private final Source source;

  public RecordTypeSummary(Long id, String uuid, String name, Source source) {
    this.id = id;
    this.uuid = uuid;
    this.name = name;
    this.source = source;
  }

  public Long getId() {
    return id;
  }

  public String getUuid() {
    return uuid;
  }

  public String getName() {
    return name;
  }

  public Source getSource() {
    return source;
  }
}
