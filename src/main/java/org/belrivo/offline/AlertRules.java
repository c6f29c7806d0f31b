/*
 * Time rules for class reminders; only offsets of 30 or 10 minutes are accepted.
 */
package org.belrivo.offline;

import java.time.Instant;
import java.time.OffsetDateTime;

final class AlertRules {
  /**
   * Unparseable text yields 0, which callers treat as no valid time.
   */
  static long timestamp(String value) {
    try { return Instant.parse(value).toEpochMilli(); }
    catch (Exception first) {
      try { return OffsetDateTime.parse(value).toInstant().toEpochMilli(); }
      catch (Exception ignored) { return 0; }
    }
  }

  static boolean deliver(long startsAt, long now, int minutes) {
    if (minutes != 30 && minutes != 10) return false;
    long due = startsAt - minutes * 60_000L;
    // For a 10:00 start at 10 minutes, this delivers only from 9:50:00 to 9:52:00.
    return startsAt > now && now >= due && now <= due + 120_000L;
  }

  static long reminder(long startsAt, long now, int minutes) {
    if (minutes != 30 && minutes != 10) return 0;
    long due = startsAt - minutes * 60_000L;
    return due > now ? due : 0;
  }
}
