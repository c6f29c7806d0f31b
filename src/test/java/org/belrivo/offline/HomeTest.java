package org.belrivo.offline;

import static org.belrivo.offline.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.widget.CheckBox;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.belrivo.offline.stubs.StubServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
  @Test public void homeOpensLibrarySchoolSpaceAndRoutesDestinations() throws Exception {
    start();
    // No signIn here, so the screen has to show the signed-out prompt.
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    String shown = texts(home.root);
    assertTrue(shown, shown.contains("Mon espace") && shown.contains("Connecte-toi depuis la bibliothèque"));
    click(home.root, "Bibliothèque");
    // getNextStartedActivity removes the recorded intent, so each click is checked against the one
    // it started.
    assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    click(home.root, "Mon espace école");
    assertEquals("/espace", shadowOf(home).getNextStartedActivity().getStringExtra("path"));

    // A destination beginning with school: opens the web screen with the rest as its path, query
    // string included.
    Intent routed = new Intent(home, HomeActivity.class).putExtra("destination", "school:/espace/groupes?group=g1");
    ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, routed).setup();
    Intent opened = shadowOf(controller.get()).getNextStartedActivity();
    assertEquals(WebContentActivity.class.getName(), opened.getComponent().getClassName());
    assertEquals("/espace/groupes?group=g1", opened.getStringExtra("path"));
    // newIntent reaches the already open activity, so routing must also run there; the destination
    // classes starts no activity.
    controller.newIntent(new Intent(routed).putExtra("destination", "school:/espace/ressources?group=g2"));
    assertEquals("/espace/ressources?group=g2", shadowOf(controller.get()).getNextStartedActivity().getStringExtra("path"));
    controller.newIntent(new Intent(routed).putExtra("destination", "classes"));
    assertNull(shadowOf(controller.get()).getNextStartedActivity());
  }

  @Test public void alertsSwitchTestButtonAndSignOut() throws Exception {
    Session session = signIn();
    Application app = (Application) session.context;
    // Notification permission is granted up front so the server's test notification can be posted
    // and counted.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    click(home.root, "Actualiser mes cours");
    File saved = new File(new Library(app, session).dir(), "live-classes.json");
    await(() -> saved.isFile() && texts(home.root).contains("Mathématiques · fractions"));

    find(home.root, CheckBox.class, "Alertes").setChecked(true);
    // Turning alerts on leaves a pending job with id 400.
    assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(400));
    // Two classes ahead, each reminded 30 and 10 minutes before.
    assertEquals(4, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    await(() -> !app.getSharedPreferences("school-push", 0).getString("token", "").isEmpty());
    String token = app.getSharedPreferences("school-push", 0).getString("token", "");
    assertTrue(StubServer.devices(UID).contains(token));

    click(home.root, "Tester les notifications");
    await(() -> home.message.getText().toString().contains("envoyée par le serveur"));
    // Exactly one notification is posted: the test one.
    assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());

    click(home.root, "Se déconnecter");
    // A fresh Session reads the stored state, so this shows sign-out cleared what is kept, not
    // only this screen.
    assertFalse(new Session(app).signedIn());
    assertTrue(texts(home.root).contains("Connecte-toi depuis la bibliothèque"));
    // Sign-out also cancels every alarm and job that the alerts switch set up.
    assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
    // Sign-out may land before the push worker's DELETE; what it guarantees is a new phone token.
    await(() -> !token.equals(Tasks.await(FirebaseMessaging.getInstance().getToken(), 30, TimeUnit.SECONDS)));
  }
}
