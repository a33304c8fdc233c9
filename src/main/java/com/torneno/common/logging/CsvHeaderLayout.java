package com.torneno.common.logging;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Layout;

/**
 * A log4j layout for CSV files: the header row is the column names (written by the appender at
 * the top of each file), and {@link #formatRow} writes one escaped row. Timestamps are written in
 * the chosen {@link TimestampFormat}.
 */
public abstract class CsvHeaderLayout extends Layout {
  static final String SEPARATOR = ",";

  /** How a timestamp column is written. */
  public enum TimestampFormat {
    /** {@code dd MMM yyyy HH:mm:ss z} in GMT, e.g. {@code 17 Dec 2026 16:20:00 GMT}. */
    DATE_TIME_GMT,
    /** Milliseconds since the epoch. */
    NUMERIC_TIMESTAMP;

    String format(long millis) {
      if (this == NUMERIC_TIMESTAMP) {
        return Long.toString(millis);
      }
      SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z", java.util.Locale.US);
      format.setTimeZone(TimeZone.getTimeZone("GMT"));
      return format.format(new Date(millis));
    }
  }

  private List<String> columnNames = Collections.emptyList();
  private TimestampFormat timestampFormat = TimestampFormat.DATE_TIME_GMT;

  protected CsvHeaderLayout() {
  }

  protected CsvHeaderLayout(List<String> columnNames, TimestampFormat timestampFormat) {
    setColumnNamesList(columnNames);
    this.timestampFormat = timestampFormat;
  }

  public void setColumnNamesList(List<String> columnNames) {
    this.columnNames = Collections.unmodifiableList(new ArrayList<>(columnNames));
  }

  public List<String> getColumnNamesList() {
    return columnNames;
  }

  /** log4j property form: comma-separated names. */
  public void setColumnNames(String names) {
    List<String> list = new ArrayList<>();
    for (String n : names.split(",")) {
      list.add(n.trim());
    }
    setColumnNamesList(list);
  }

  public TimestampFormat getTimestampFormat() {
    return timestampFormat;
  }

  public void setTimestampFormat(TimestampFormat timestampFormat) {
    this.timestampFormat = timestampFormat;
  }

  protected String formatTimestamp(long millis) {
    return timestampFormat.format(millis);
  }

  /** The values, CSV-escaped (null as empty), joined by commas, ending with a line break. */
  protected String formatRow(List<?> values) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < values.size(); i++) {
      if (i > 0) {
        sb.append(SEPARATOR);
      }
      Object v = values.get(i);
      sb.append(v == null ? "" : StringEscapeUtils.escapeCsv(String.valueOf(v)));
    }
    return sb.append(LINE_SEP).toString();
  }

  @Override
  public String getHeader() {
    return columnNames.isEmpty() ? null : formatRow(columnNames);
  }

  @Override
  public String getContentType() {
    return "text/csv";
  }

  @Override
  public boolean ignoresThrowable() {
    return true;
  }

  @Override
  public void activateOptions() {
  }
}
