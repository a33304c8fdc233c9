package com.torneno.common.logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.spi.LoggingEvent;

/**
 * Writes each log event as one CSV row. The message gives the columns: a {@link HasCsvFields}
 * object its fields, a Collection or array its items, anything else one column. With
 * {@link #setAddTimestamp(boolean)} (or the timestamp-format constructor) the event time comes
 * first.
 */
public class CsvLayout extends CsvHeaderLayout {

  /** A log message that knows its CSV columns. */
  public interface HasCsvFields {
    List<Object> getCsvFields();
  }

  private boolean addTimestamp;

  public CsvLayout() {
  }

  /** Columns named as given, the first being the event time written in the given format. */
  public CsvLayout(List<String> columnNames, TimestampFormat timestampFormat) {
    super(columnNames, timestampFormat);
    this.addTimestamp = true;
  }

  public void setAddTimestamp(boolean addTimestamp) {
    this.addTimestamp = addTimestamp;
  }

  public boolean isAddTimestamp() {
    return addTimestamp;
  }

  @Override
  public String format(LoggingEvent event) {
    List<Object> row = new ArrayList<>();
    if (addTimestamp) {
      row.add(formatTimestamp(event.getTimeStamp()));
    }
    row.addAll(fields(event.getMessage()));
    return formatRow(row);
  }

  private static List<?> fields(Object message) {
    if (message instanceof HasCsvFields) {
      return ((HasCsvFields) message).getCsvFields();
    }
    if (message instanceof Collection) {
      return new ArrayList<>((Collection<?>) message);
    }
    if (message instanceof Object[]) {
      return Arrays.asList((Object[]) message);
    }
    return Collections.singletonList(message);
  }
}
