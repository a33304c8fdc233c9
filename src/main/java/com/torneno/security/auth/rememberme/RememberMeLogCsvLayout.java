/*
 * Defines the ten columns of the remember-me CSV log, each with a fixed zero-based position and
 * header text. It passes their headers, in order, to the CsvLayout base as the header row whenever
 * a layout is built.
 */
package com.torneno.security.auth.rememberme;

import com.torneno.common.logging.CsvLayout;
import com.google.common.collect.ImmutableList;

/**
 *  Used to write the header for Remember Me Log files in the CsvLayout format.
 */
public class RememberMeLogCsvLayout extends CsvLayout {
  /**
   * Each constant pairs a column position with its header. A new column needs both a constant and
   * an entry in CSV_HEADERS at the matching position.
   */
  public enum RememberMeLogColumn {
    TIMESTAMP(0, "Timestamp"),
    USERNAME(1, "Username"),
    REMEMBER_ME_SERIES(2, "Remember Me Series"),
    URL(3, "URL"),
    IS_AUTHENTICATED_USER(4, "Authenticated"),
    IS_SERIES_VALID(5, "Series Valid"),
    IS_TOKEN_VALID(6, "Token Valid"),
    WAS_NEW_TOKEN_ISSUED(7, "New Token Issued"),
    HTTP_RESPONSE_CODE(8, "HTTP Status Code"),
    REQUEST_DURATION(9, "Request Duration (ms)");

    private final int columnIndex;
    private final String columnHeader;

    RememberMeLogColumn(int columnIndex, String columnHeader) {
      this.columnIndex = columnIndex;
      this.columnHeader = columnHeader;
    }

    public int getColumnIndex() {
      return columnIndex;
    }

    public String getColumnHeader() {
      return columnHeader;
    }
  }

  /**
   * Built by hand in index order, so TIMESTAMP's header is element 0 and REQUEST_DURATION's is
   * element 9. Changing the enum alone leaves this list unchanged.
   */
  public static final ImmutableList<String> CSV_HEADERS = ImmutableList.<String>builder()
      .add(RememberMeLogColumn.TIMESTAMP.getColumnHeader())
      .add(RememberMeLogColumn.USERNAME.getColumnHeader())
      .add(RememberMeLogColumn.REMEMBER_ME_SERIES.getColumnHeader())
      .add(RememberMeLogColumn.URL.getColumnHeader())
      .add(RememberMeLogColumn.IS_AUTHENTICATED_USER.getColumnHeader())
      .add(RememberMeLogColumn.IS_SERIES_VALID.getColumnHeader())
      .add(RememberMeLogColumn.IS_TOKEN_VALID.getColumnHeader())
      .add(RememberMeLogColumn.WAS_NEW_TOKEN_ISSUED.getColumnHeader())
      .add(RememberMeLogColumn.HTTP_RESPONSE_CODE.getColumnHeader())
      .add(RememberMeLogColumn.REQUEST_DURATION.getColumnHeader())
      .build();

  public RememberMeLogCsvLayout() {
    // Every new layout takes its header row from this shared immutable list.
    setColumnNamesList(CSV_HEADERS);
  }
}
