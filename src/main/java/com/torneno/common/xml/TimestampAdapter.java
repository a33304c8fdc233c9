/*
 * Reading parses text that carries an offset into an instant; writing uses Instant.toString, which
 * always ends in Z.
 */
package com.torneno.common.xml;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.OffsetDateTime;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/** Maps a {@link Timestamp} to an XML {@code dateTime} (ISO-8601, UTC) and back. */
public class TimestampAdapter extends XmlAdapter<String, Timestamp> {

  @Override
  public Timestamp unmarshal(String value) {
    // Null or blank text yields null; otherwise surrounding spaces are trimmed, and text without
    // an offset makes the parse throw.
    if (value == null || value.trim().isEmpty()) {
      return null;
    }
    return Timestamp.from(OffsetDateTime.parse(value.trim()).toInstant());
  }

  @Override
  public String marshal(Timestamp value) {
    if (value == null) {
      return null;
    }
    Instant instant = value.toInstant();
    return instant.toString();
  }
}
