/*
 * Plain JUnit checks of the pure rule helpers, with no Robolectric: when a class reminder is
 * delivered and how times are parsed, which school links count as document downloads and how hour
 * slots are labelled, how server errors become French messages, and when a school session gives a
 * cookie.
 */
package org.belrivo.offline;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;

public class RulesTest {
  @Test public void reminderIsDeliveredFromItsDueTimeForTwoMinutes() {
    // A class at 10:00 after the epoch; due is its 10-minute reminder, 09:50. Delivery holds from
    // due to due plus 120 000 ms, both ends included, and one millisecond outside either end is
    // refused.
    long start = 10 * 3_600_000L, due = start - 10 * 60_000L;
    assertFalse(AlertRules.deliver(start, due - 1, 10));
    assertTrue(AlertRules.deliver(start, due, 10));
    assertTrue(AlertRules.deliver(start, due + 120_000, 10));
    assertFalse(AlertRules.deliver(start, due + 120_001, 10));
    // A 20-minute reminder at 09:59 is outside its 09:40 to 09:42 window, and with 0 minutes a
    // time one minute after its due time is still refused.
    assertFalse(AlertRules.deliver(start, start - 60_000, 20));
    assertFalse(AlertRules.deliver(start - 11 * 60_000L, start - 10 * 60_000L, 0));
    // With now at 09:20 the 30-minute reminder is at 09:30; with now already at the 10-minute due
    // time the result is 0.
    assertEquals(start - 30 * 60_000L, AlertRules.reminder(start, due - 30 * 60_000L, 30));
    assertEquals(0, AlertRules.reminder(start, due, 10));
    // Text that doesn't parse gives 0; offsets count, so 10:00 at +01:00 is 09:00 UTC.
    assertEquals(0, AlertRules.timestamp("demain"));
    assertEquals(java.time.Instant.parse("2026-01-01T09:00:00Z").toEpochMilli(), AlertRules.timestamp("2026-01-01T10:00:00+01:00"));
  }

  @Test public void documentUrlKeepsToTheSchoolsFileEndpoints() {
    String origin = "https://school.example";
    // Accepted only with https, the exact origin host, default port, no user part, exactly the two
    // endpoint paths and file=1; null is refused.
    assertTrue(SchoolCourseRules.documentUrl(origin, "https://school.example/api/course-resources?id=r1&file=1"));
    assertTrue(SchoolCourseRules.documentUrl(origin, "https://school.example/api/course-submissions?file=1"));
    assertFalse(SchoolCourseRules.documentUrl(origin, "http://school.example/api/course-resources?file=1"));
    assertFalse(SchoolCourseRules.documentUrl(origin, "https://autre.example/api/course-resources?file=1"));
    assertFalse(SchoolCourseRules.documentUrl(origin, "https://school.example:8443/api/course-resources?file=1"));
    assertFalse(SchoolCourseRules.documentUrl(origin, "https://eve@school.example/api/course-resources?file=1"));
    assertFalse(SchoolCourseRules.documentUrl(origin, "https://school.example/api/course-resources/x?file=1"));
    assertFalse(SchoolCourseRules.documentUrl(origin, "https://school.example/api/course-resources?file=10"));
    assertFalse(SchoolCourseRules.documentUrl(origin, null));
    // A label runs to the next hour and 23 wraps to 00 h; hours 7 and 24 give an empty label, and
    // courseLabel is empty when its hour is.
    assertEquals("9 h – 10 h", SchoolCourseRules.hourLabel(9));
    assertEquals("23 h – 00 h", SchoolCourseRules.hourLabel(23));
    assertEquals("", SchoolCourseRules.hourLabel(7));
    assertEquals("Maths · 8 h – 9 h · Matin", SchoolCourseRules.courseLabel("Maths", 8, "Matin"));
    assertEquals("", SchoolCourseRules.courseLabel("Maths", 24, "Soir"));
    // A known slot key maps to its name and hours; an unknown one gives an empty label.
    assertEquals("Soir · 20 h – 00 h", SchoolCourseRules.slotLabel("evening"));
    assertEquals("", SchoolCourseRules.slotLabel("night"));
  }

  @Test public void serverErrorsBecomeFrenchMessages() throws Exception {
    // The error may be an object with a message or a bare string; the 401 here gives the
    // access-denied text despite its body, a 502 with no error names its status, and the 404
    // passes the server's own text through.
    assertEquals("Adresse e-mail ou mot de passe incorrect.", Session.error(new JSONObject("{\"error\":{\"message\":\"EMAIL_NOT_FOUND\"}}"), 400));
    assertEquals("Trop de tentatives. Réessaie plus tard.", Session.error(new JSONObject("{\"error\":\"TOO_MANY_ATTEMPTS_TRY_LATER\"}"), 400));
    assertEquals("Ce compte est désactivé.", Session.error(new JSONObject("{\"error\":{\"message\":\"USER_DISABLED\"}}"), 400));
    assertEquals("Accès refusé. Vérifie ton compte et tes droits sur le site.", Session.error(new JSONObject("{\"error\":\"Session expirée.\"}"), 401));
    assertEquals("Service indisponible (502).", Session.error(new JSONObject(), 502));
    assertEquals("Titre introuvable.", Session.error(new JSONObject("{\"error\":\"Titre introuvable.\"}"), 404));
  }

  @Test public void schoolSessionGivesACookieOnlyToAVerifiedAccount() throws Exception {
    // Only true then false gives the cookie; both true and both false throw IOException.
    assertEquals("session=t1", SchoolSession.authenticatedCookie(true, false, "t1"));
    for (boolean[] answer : new boolean[][] { { true, true }, { false, false } }) {
      try { SchoolSession.authenticatedCookie(answer[0], answer[1], "t1"); fail(); } catch (java.io.IOException expected) { }
    }
  }
}
