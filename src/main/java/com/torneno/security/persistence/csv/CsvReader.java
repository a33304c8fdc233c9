/*
 * Splits each line on every comma with no quoting, so a value can never contain a comma itself.
 */
package com.torneno.security.persistence.csv;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a comma-separated data file from the class path: one row per non-blank line, each value
 * trimmed.
 */
public final class CsvReader {

  private CsvReader() {
  }

  public static List<String[]> readCsv(String classpathResource) throws Exception {
    InputStream in = CsvReader.class.getClassLoader().getResourceAsStream(classpathResource);
    // A missing resource fails at once with FileNotFoundException instead of a null stream later.
    if (in == null) {
      throw new FileNotFoundException("Not on the class path: " + classpathResource);
    }
    List<String[]> rows = new ArrayList<>();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        // Blank and whitespace-only lines give no row.
        if (line.trim().isEmpty()) {
          continue;
        }
        // Limit -1 keeps trailing empty values: "a,b," gives three values, the last one empty.
        String[] values = line.split(",", -1);
        for (int i = 0; i < values.length; i++) {
          values[i] = values[i].trim();
        }
        rows.add(values);
      }
    }
    return rows;
  }
}
