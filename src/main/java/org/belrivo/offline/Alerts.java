/*
 * Keeps class reminders and school notifications for one account, with all state in the "alerts"
 * preferences. own is the shared gate: alerts enabled, signed in, and the uid stored at enabling
 * still current. setEnabled seeds classes from a cached file, arms alarms and schedules the jobs;
 * AlertSyncService then feeds updateClasses and syncSchool, and alarms come back through
 * AlertReceiver. syncSchool and receivePush share one seen-id set under the class lock.
 */
package org.belrivo.offline;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Alerts {
  private static final String CHANNEL = "personal_updates";
  /**
   * Periodic sync job id; INITIAL_JOB is a one-shot run scheduled when alerts are enabled.
   */
  private static final int JOB = 400;
  private static final int INITIAL_JOB = 401;

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("alerts", Context.MODE_PRIVATE);
  }

  static boolean enabled(Context context) {
    return prefs(context).getBoolean("enabled", false);
  }

  /**
   * Disabling clears first because clear wipes every preference, so the false flag must be written
   * after it. Enabling records the current uid that own later compares against.
   */
  static void setEnabled(Context context, boolean enabled) {
    if (!enabled) {
      clear(context);
      prefs(context).edit().putBoolean("enabled", false).commit();
      return;
    }
    prefs(context).edit().putBoolean("enabled", true).putString("uid", new Session(context).uid()).commit();
    // A cached live-classes file seeds reminders before any network sync; a missing or unreadable
    // file is skipped.
    try {
      Library library = new Library(context, new Session(context));
      File file = new File(library.dir(), "live-classes.json");
      if (file.isFile()) {
        JSONObject stored = new JSONObject(Session.read(new FileInputStream(file)));
        updateClasses(context, stored);
      }
    } catch (Exception ignored) {}
    restore(context);
    scheduleJob(context);
    SchoolPush.register(context);
    // One-shot run needing only some network, so data refreshes without waiting for the periodic
    // job.
    try {
      context.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(INITIAL_JOB,
          new ComponentName(context, AlertSyncService.class))
          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
    } catch (Exception ignored) {}
  }

  /**
   * Skips when a job is already pending so the 15-minute period is not restarted; records
   * syncUnavailable when scheduling is refused or throws SecurityException.
   */
  static void scheduleJob(Context context) {
    if (!own(context)) return;
    try {
      JobScheduler scheduler = context.getSystemService(JobScheduler.class);
      if (scheduler != null && scheduler.getPendingJob(JOB) == null) {
        int result = scheduler.schedule(new JobInfo.Builder(JOB,
            new ComponentName(context, AlertSyncService.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(15 * 60_000L).setPersisted(true).build());
        prefs(context).edit().putBoolean("syncUnavailable", result != JobScheduler.RESULT_SUCCESS).apply();
      }
    } catch (SecurityException ignored) {
      prefs(context).edit().putBoolean("syncUnavailable", true).apply();
    }
  }

  static boolean own(Context context) {
    Session session = new Session(context);
    // A different uid after enabling makes this false, so stored alerts stop acting for another
    // account.
    return enabled(context) && session.signedIn() && session.uid().equals(prefs(context).getString("uid", ""));
  }

  static void clear(Context context) {
    SchoolPush.stop(context);
    // Alarms are cancelled before preferences are cleared, since cancelAlarms reads the stored
    // class list.
    cancelAlarms(context);
    context.getSystemService(JobScheduler.class).cancel(JOB);
    context.getSystemService(JobScheduler.class).cancel(INITIAL_JOB);
    context.getSystemService(NotificationManager.class).cancelAll();
    prefs(context).edit().clear().commit();
  }

  /**
   * Every alarm uses request code 0 and PendingIntent matching ignores extras, so
   * FLAG_UPDATE_CURRENT replaces the extras of a matching alarm. Offset 0 uses the bare class id.
   */
  static PendingIntent alarmIntent(Context context, String classId, String uid,
      long startsAt, String title, int minutes) {
    // The data URI keeps one distinct alarm per class and reminder offset.
    String kind = minutes == 0 ? classId : classId + "/" + minutes;
    Intent carrier = new Intent(context, AlertReceiver.class).setAction("course")
        .setData(Uri.parse("app://course/" + Uri.encode(kind)))
        .putExtra("uid", uid).putExtra("start", startsAt).putExtra("title", title).putExtra("minutes", minutes);
    return PendingIntent.getBroadcast(context, 0, carrier,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static void cancelAlarms(Context context) {
    try {
      JSONArray classes = new JSONArray(prefs(context).getString("classes", "[]"));
      for (int i = 0; i < classes.length(); i++) {
        JSONObject item = classes.optJSONObject(i);
        if (item == null) continue;
        // Blank extras suffice because only action, data and component identify the alarm; offsets
        // 0, 30 and 10 are cancelled for each stored class.
        for (int minutes : new int[] { 0, 30, 10 }) context.getSystemService(AlarmManager.class)
            .cancel(alarmIntent(context, item.optString("id"), "", 0, "", minutes));
      }
    } catch (Exception ignored) {}
  }

  static void updateClasses(Context context, JSONObject live) {
    if (!own(context)) return;
    JSONArray classes = live.optJSONArray("classes");
    // A payload without a classes array leaves stored classes and alarms as they are; otherwise
    // old alarms are cancelled before the list is replaced, so removed classes lose their
    // reminders.
    if (classes == null) return;
    cancelAlarms(context);
    prefs(context).edit().putString("classes", classes.toString()).commit();
    restore(context);
  }

  static void restore(Context context) {
    if (!own(context)) return;
    try {
      JSONArray classes = new JSONArray(prefs(context).getString("classes", "[]"));
      AlarmManager alarms = context.getSystemService(AlarmManager.class);
      long now = System.currentTimeMillis();
      for (int i = 0; i < classes.length(); i++) {
        JSONObject course = classes.optJSONObject(i);
        if (course == null || course.optString("id").isEmpty()) continue;
        // An unparseable startsAt gives 0, putting the reminder in the past, so
        // AlertRules.reminder returns 0 and it is skipped.
        long start = AlertRules.timestamp(course.optString("startsAt"));
        for (int minutes : new int[] { 30, 10 }) {
          long reminder = AlertRules.reminder(start, now, minutes);
          if (reminder == 0) continue;
          // Setting an alarm with a matching intent replaces the earlier one, so repeated restore
          // calls keep one alarm per class and offset.
          PendingIntent intent = alarmIntent(context, course.optString("id"),
              new Session(context).uid(), start, course.optString("title"), minutes);
          // Without exact-alarm permission on Android 12 and later this falls back to an inexact
          // alarm; AlertRules.deliver drops it if it fires more than two minutes late.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms()) {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder, intent);
          } else alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder, intent);
        }
      }
    } catch (Exception ignored) {}
  }

  /**
   * Returns true when finished or no longer owned, and false on any failure, which the sync job
   * treats as a reason to retry; synchronized with receivePush because both rewrite school-seen.
   */
  static synchronized boolean syncSchool(Context context, Session session) {
    if (!own(context)) return true;
    String uid = session.uid();
    try {
      SharedPreferences state = prefs(context);
      String cursor = state.getString("school-cursor", "");
      JSONObject updates = session.json("https://school.example/api/mobile/alerts" +
          (cursor.isEmpty() ? "" : "?since=" + Uri.encode(cursor)), "GET", null, true);
      if (!own(context) || !uid.equals(new Session(context).uid())) return false;
      String nextCursor = updates.optString("cursor");
      // An unparseable cursor counts as failure, so nothing is stored and the same cursor is sent
      // again.
      if (AlertRules.timestamp(nextCursor) == 0) return false;
      updateClasses(context, updates);
      JSONArray incoming = updates.optJSONArray("events");
      Set<String> seen = new LinkedHashSet<>(state.getStringSet("school-seen", Collections.emptySet()));
      Map<String, JSONObject> fresh = new LinkedHashMap<>();
      Map<String, Integer> counts = new HashMap<>();
      if (incoming != null) for (int i = 0; i < incoming.length(); i++) {
        JSONObject event = incoming.optJSONObject(i);
        if (event == null) continue;
        String id = event.optString("id");
        String kind = event.optString("kind");
        String group = event.optString("group");
        if (id.isEmpty() || group.isEmpty() || (!kind.equals("assignment") && !kind.equals("question"))) continue;
        // With no cursor yet, events are only marked seen, so the first sync notifies nothing;
        // later, unseen events are counted per kind and group and the first of each is displayed.
        if (!cursor.isEmpty() && !seen.contains(id)) {
          String key = kind + ":" + group;
          fresh.putIfAbsent(key, event);
          counts.put(key, counts.getOrDefault(key, 0) + 1);
        }
        seen.add(id);
      }
      for (String key : fresh.keySet()) {
        JSONObject event = fresh.get(key);
        boolean assignment = event.optString("kind").equals("assignment");
        String target = assignment ? "school:/espace/ressources?group=" +
            Uri.encode(event.optString("group")) + "&devoir=" +
            Uri.encode(event.optString("id").replace("assignment:", "")) :
            "school:/espace/groupes?group=" + Uri.encode(event.optString("group"));
        // Three new assignments in one group give one notification ending in " · 3 nouveautés"; a
        // single one shows no count.
        String body = event.optString("subject") + " · " + event.optString("title") +
            (counts.get(key) > 1 ? " · " + counts.get(key) + " nouveautés" : "");
        // The tag per kind and group makes a later batch for the same group replace the earlier
        // notification.
        show(context, "school-" + key, assignment ? "Un nouveau devoir est disponible" :
            "Un élève a écrit dans ta classe", body, target);
      }
      while (seen.size() > 1_000) seen.remove(seen.iterator().next());
      state.edit().putString("school-cursor", nextCursor).putStringSet("school-seen", seen).commit();
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Shares school-seen with syncSchool, so an id already shown by one path is not notified again
   * by the other.
   */
  static synchronized void receivePush(Context context, String id, String title, String body, String target) {
    if (!own(context)) return;
    Set<String> seen = new LinkedHashSet<>(prefs(context).getStringSet("school-seen", Collections.emptySet()));
    if (seen.contains(id)) return;
    show(context, "school-push-" + id, title, body, target);
    seen.add(id);
    while (seen.size() > 1_000) seen.remove(seen.iterator().next());
    prefs(context).edit().putStringSet("school-seen", seen).commit();
  }

  static void updateEvents(Context context, JSONObject data) {
    if (!own(context)) return;
  }

  static synchronized void updateContent(Context context, String uid, JSONArray curriculum,
      String title, String body, String target) {
    if (!own(context)) return;
  }

  /**
   * Returns quietly when not owned, when notification permission is missing on Android 13 and
   * later, or when notifications are turned off.
   */
  static void show(Context context, String tag, String title, String body, String target) {
    if (!own(context) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(
        android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (!manager.areNotificationsEnabled()) return;
    // Recreating an existing channel keeps the user's settings for it, so this can run on every
    // call.
    manager.createNotificationChannel(new NotificationChannel(CHANNEL,
        "Mon espace personnel", NotificationManager.IMPORTANCE_DEFAULT));
    Intent activity = new Intent(context, HomeActivity.class).putExtra("destination", target)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // The request code comes from the target, so notifications with the same target share one
    // PendingIntent whose extras are updated.
    PendingIntent pending = PendingIntent.getActivity(context, target.hashCode(), activity,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    manager.notify(tag, 0, new Notification.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_notification).setContentTitle(title).setContentText(body)
        .setStyle(new Notification.BigTextStyle().bigText(body)).setContentIntent(pending)
        .setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE).build());
  }

  static void test(Context context) {
    show(context, "test", "Notifications de mon espace",
        "Les alertes sont autorisées sur ce téléphone.", "home");
  }

  static boolean syncContent(Context context, Session session) {
    return true;
  }
}
