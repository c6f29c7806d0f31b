package org.belrivo.offline;

import static org.belrivo.offline.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Intent;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.belrivo.offline.stubs.StubServer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
  private Application app;
  private ShadowNotificationManager notifications;

  @Before public void enableAlerts() throws Exception {
    app = (Application) signIn().context;
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    Alerts.setEnabled(app, true);
    notifications = shadowOf(app.getSystemService(NotificationManager.class));
  }

  private Intent course(String uid, long startsAt, int minutes) {
    return new Intent("course").setData(Uri.parse("app://course/c1/" + minutes)).putExtra("uid", uid)
        .putExtra("start", startsAt).putExtra("minutes", minutes).putExtra("title", "Histoire");
  }

  @Test public void courseReminderShownOnceInsideItsWindow() {
    long now = System.currentTimeMillis();
    AlertReceiver receiver = new AlertReceiver();
    receiver.onReceive(app, course("autre", now + 9 * 60_000, 10));
    receiver.onReceive(app, course(UID, now + 20 * 60_000, 10));
    assertEquals(0, notifications.size());
    receiver.onReceive(app, course(UID, now + 9 * 60_000, 10));
    assertEquals(1, notifications.size());
    assertEquals("Histoire · dans 9 minutes", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    app.getSystemService(NotificationManager.class).cancelAll();
    receiver.onReceive(app, course(UID, now + 9 * 60_000, 10));
    assertEquals(0, notifications.size());

    app.getSystemService(JobScheduler.class).cancelAll();
    receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(400));
  }

  private static JobParameters job(int id) {
    return ReflectionHelpers.callConstructor(JobParameters.class, ClassParameter.from(IBinder.class, null),
        ClassParameter.from(String.class, null), ClassParameter.from(int.class, id), ClassParameter.from(PersistableBundle.class, new PersistableBundle()),
        ClassParameter.from(Bundle.class, Bundle.EMPTY), ClassParameter.from(ClipData.class, null), ClassParameter.from(int.class, 0),
        ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
        ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null), ClassParameter.from(Network.class, null));
  }

  private void sync() throws Exception {
    AlertSyncService service = Robolectric.buildService(AlertSyncService.class).create().get();
    assertTrue(service.onStartJob(job(400)));
    await(() -> shadowOf(service).getIsJobFinished());
    assertFalse(shadowOf(service).getIsRescheduleNeeded());
  }

  @Test public void firstSyncIsSilentThenOneNotificationPerKindAndGroup() throws Exception {
    sync();
    assertEquals(0, notifications.size());
    String cursor = Alerts.prefs(app).getString("school-cursor", "");
    assertFalse(cursor.isEmpty());
    // The classes of the feed arm their reminders.
    assertEquals(4, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());

    String group = "g-" + UUID.randomUUID();
    for (String title : new String[] { "Exercice 1", "Exercice 2" })
      StubServer.publish(new JSONObject().put("id", "assignment:" + UUID.randomUUID()).put("kind", "assignment").put("group", group).put("subject", "Maths").put("title", title));
    StubServer.publish(new JSONObject().put("id", "question:" + UUID.randomUUID()).put("kind", "question").put("group", group).put("subject", "Maths").put("title", "Une question"));
    sync();
    assertEquals(2, notifications.size());
    Notification assignment = notifications.getNotification("school-assignment:" + group, 0);
    assertEquals("Maths · Exercice 1 · 2 nouveautés", assignment.extras.getString(Notification.EXTRA_TEXT));
    assertNotNull(notifications.getNotification("school-question:" + group, 0));
    assertTrue(Alerts.prefs(app).getString("school-cursor", "").compareTo(cursor) > 0);
  }

  @Test public void pushMessagePostedOncePerIdAndNewTokenRegistered() throws Exception {
    SchoolMessagingService service = Robolectric.buildService(SchoolMessagingService.class).create().get();
    service.onMessageReceived(new RemoteMessage(Map.of("uid", "autre", "id", "m1", "destination", "home")));
    service.onMessageReceived(new RemoteMessage(Map.of("uid", UID, "id", "m1", "destination", "https://autre.example")));
    assertEquals(0, notifications.size());
    RemoteMessage message = new RemoteMessage(Map.of("uid", UID, "id", "m1", "destination", "school:/espace/groupes?group=g1", "title", "Nouveau message"));
    service.onMessageReceived(message);
    assertEquals(1, notifications.size());
    app.getSystemService(NotificationManager.class).cancelAll();
    service.onMessageReceived(message);
    assertEquals(0, notifications.size());

    // The first registration has ended only once its finally block lowers the flag; until then a
    // renewed token is skipped as in flight.
    await(() -> !app.getSharedPreferences("school-push", 0).getString("token", "").isEmpty()
        && !ReflectionHelpers.<Boolean>getStaticField(SchoolPush.class, "registering"));
    FirebaseMessaging.getInstance().deleteToken();
    String renewed = Tasks.await(FirebaseMessaging.getInstance().getToken(), 1, TimeUnit.SECONDS);
    service.onNewToken(renewed);
    await(() -> StubServer.devices(UID).contains(renewed));
  }

  @Test public void disablingClearsAlarmsJobsAndPushToken() throws Exception {
    await(() -> !app.getSharedPreferences("school-push", 0).getString("token", "").isEmpty());
    String token = app.getSharedPreferences("school-push", 0).getString("token", "");
    Alerts.setEnabled(app, false);
    assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
    assertFalse(Alerts.own(app));
    await(() -> !StubServer.devices(UID).contains(token));
  }
}
