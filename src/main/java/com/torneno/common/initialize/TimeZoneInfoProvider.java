package com.torneno.common.initialize;

import java.time.Instant;
import java.time.ZoneId;
import java.time.zone.ZoneRules;
import java.time.zone.ZoneOffsetTransition;
import java.util.Locale;
import java.util.TimeZone;

import com.google.gson.JsonObject;

/**
 * Describes a time zone for the browser client as JSON: id, display name in the locale, current
 * offset in minutes, whether daylight saving is in force, and the next offset change (epoch ms,
 * or null when none).
 */
public class TimeZoneInfoProvider {

  public String getTimeZoneInfoAsJson(String timeZoneId, Locale locale) {
    ZoneId zone = ZoneId.of(timeZoneId, ZoneId.SHORT_IDS);
    ZoneRules rules = zone.getRules();
    Instant now = Instant.now();
    TimeZone tz = TimeZone.getTimeZone(zone);
    boolean daylight = rules.isDaylightSavings(now);
    ZoneOffsetTransition next = rules.nextTransition(now);

    JsonObject json = new JsonObject();
    json.addProperty("id", timeZoneId);
    json.addProperty("displayName", tz.getDisplayName(daylight, TimeZone.LONG, locale));
    json.addProperty("shortName", tz.getDisplayName(daylight, TimeZone.SHORT, locale));
    json.addProperty("offsetMinutes", rules.getOffset(now).getTotalSeconds() / 60);
    json.addProperty("daylightSaving", daylight);
    json.addProperty("nextTransition", next == null ? null : next.toEpochSecond() * 1000L);
    return json.toString();
  }
}
