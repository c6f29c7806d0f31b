/*
 * Static helpers that build course time labels and decide whether a course document link may be
 * fetched.
 */
package org.belrivo.offline;

import java.net.URI;
import java.util.Arrays;

final class SchoolCourseRules {
    private SchoolCourseRules() { }

    static String slotLabel(String slot) {
        switch (slot) {
            case "morning": return "Matin · 8 h – 12 h";
            case "afternoon": return "Après-midi · 14 h – 18 h";
            case "evening": return "Soir · 20 h – 00 h";
            default: return "";
        }
    }

    /**
     * Accepts hours 8–23 and wraps 23 to midnight, so 23 gives "23 h – 00 h"; any other hour gives
     * "".
     */
    static String hourLabel(int hour) {
        if (hour < 8 || hour > 23) return "";
        return hour + " h – " + (hour == 23 ? "00" : hour + 1) + " h";
    }

    /**
     * Returns "" when the hour is out of range, so callers can tell the label was rejected.
     */
    static String courseLabel(String subject, int hour, String slot) {
        String range = hourLabel(hour);
        if (range.isEmpty()) return "";
        return subject + " · " + range + " · " + slot;
    }

    /**
     * Accepts only https links on the same host and port as origin, with no user info, one of the
     * two exact API paths, and a literal "file=1" query parameter. For example, "a=2&file=1"
     * passes but "file=10" fails. Null or unparsable input throws inside the try and yields false.
     */
    static boolean documentUrl(String origin, String raw) {
        try {
            URI base = new URI(origin), target = new URI(raw);
            if (!"https".equals(target.getScheme()) || !base.getHost().equals(target.getHost())
                    || target.getUserInfo() != null || target.getPort() != base.getPort()) return false;
            String path = target.getPath();
            if (!"/api/course-resources".equals(path) && !"/api/course-submissions".equals(path)) return false;
            String query = target.getRawQuery();
            return query != null && Arrays.asList(query.split("&")).contains("file=1");
        } catch (Exception exception) {
            return false;
        }
    }
}
