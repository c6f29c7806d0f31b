/*
 * Links this device's Firebase Cloud Messaging token to the signed-in school account and keeps a
 * status line the screen can show. register and renewed fetch a token and POST it to the school's
 * push endpoint, stop sends a DELETE for the saved token, and test asks the server for a trial
 * push. All network work runs in order on one background thread. The "school-push" preferences
 * hold the token, the uid it was sent for, the time of the last success and the status text, and
 * register uses them to decide whether it can skip.
 */
package org.belrivo.offline;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;

final class SchoolPush {
  /**
   * A single thread, so work queued by register, stop and test never overlaps and runs in the
   * order it was queued.
   */
  private static final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Set while a registration task is queued or running. It is read and written only under the
   * class lock, which register holds and the task's finally block takes.
   */
  private static boolean registering = false;

  private static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("school-push", Context.MODE_PRIVATE);
  }

  static synchronized void register(Context c) {
    Context app = c.getApplicationContext();
    // Returns at once while another registration is still in flight, so repeated calls don't stack
    // tasks.
    if (!Alerts.own(app) || registering) return;
    String uid = new Session(app).uid(); SharedPreferences store = prefs(app);
    // Already registered for this account within the last hour.
    if (uid.equals(store.getString("uid", "")) && System.currentTimeMillis() - store.getLong("registeredAt", 0) < 3600000 && !store.getString("token", "").isEmpty()) return;
    registering = true; store.edit().putString("state", "Connexion aux notifications en cours…").apply();
    worker.execute(() -> { try {
      if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app);
      FirebaseMessaging messaging = FirebaseMessaging.getInstance(); messaging.setAutoInitEnabled(true);
      // Waits at most 30 seconds for the token; a timeout throws into the catch, which zeroes
      // registeredAt so the next call retries.
      String token = Tasks.await(messaging.getToken(), 30, TimeUnit.SECONDS);
      // The account may change while the token is awaited, so the alerts check and the uid are
      // read again before anything is sent.
      if (!Alerts.own(app) || !uid.equals(new Session(app).uid())) return;
      Session s = new Session(app); s.ensure();
      s.json("https://school.example/api/mobile/push", "POST", new JSONObject().put("token", token).toString(), true);
      // Saved only if the same account is still signed in after the POST. registeredAt stored here
      // is what lets the one-hour skip in register apply.
      if (Alerts.own(app) && uid.equals(new Session(app).uid())) store.edit().putString("token", token).putString("uid", uid).putLong("registeredAt", System.currentTimeMillis()).putString("state", "Notifications reliées à ton compte").commit();
    } catch (Exception ignored) { store.edit().putLong("registeredAt", 0).putString("state", "Connexion aux notifications à réessayer avec Internet").apply(); }
    finally { synchronized (SchoolPush.class) { registering = false; } } });
  }
  /**
   * Zeroing registeredAt removes the one-hour skip, so the new token is sent unless another guard
   * in register stops it.
   */
  static void renewed(Context c) { prefs(c).edit().putLong("registeredAt", 0).apply(); register(c); }
  static void stop(Context c) {
    // The token is read before the preferences are cleared, so the DELETE below still knows which
    // token to withdraw.
    Context app = c.getApplicationContext(); String token = prefs(app).getString("token", ""); Session s = new Session(app); prefs(app).edit().clear().commit();
    worker.execute(() -> { try { if (s.signedIn() && !token.isEmpty()) { s.ensure(); s.json("https://school.example/api/mobile/push", "DELETE", new JSONObject().put("token", token).toString(), true); } } catch (Exception ignored) {}
      // The device token is deleted only when Alerts.own now fails. Each step swallows its own
      // exception, so a failed DELETE does not stop this one.
      try { if (!Alerts.own(app)) { FirebaseMessaging messaging = FirebaseMessaging.getInstance(); messaging.setAutoInitEnabled(false); Tasks.await(messaging.deleteToken(), 30, TimeUnit.SECONDS); } } catch (Exception ignored) {} });
  }
  static String status(Context c) { return prefs(c).getString("state", "Connexion aux notifications en attente"); }
  /**
   * Runs on the worker and reports to ok or error on the main thread. It fails early when
   * notifications are off or the saved uid isn't the signed-in one.
   */
  static void test(Context c, Runnable ok, Consumer<Exception> error) { Context app = c.getApplicationContext();
    worker.execute(() -> { try {
      if (!Alerts.own(app) || !app.getSystemService(NotificationManager.class).areNotificationsEnabled()) throw new Exception("Autorise les notifications dans les réglages du téléphone.");
      if (!new Session(app).uid().equals(prefs(app).getString("uid", ""))) throw new Exception("Les notifications ne sont pas encore reliées à ton compte. Réessaie dans quelques instants avec Internet.");
      String token = prefs(app).getString("token", ""); Session s = new Session(app); s.ensure(); s.json("https://school.example/api/mobile/push/test", "POST", new JSONObject().put("token", token).toString(), true); new Handler(Looper.getMainLooper()).post(ok); }
    catch (Exception e) { new Handler(Looper.getMainLooper()).post(() -> error.accept(e)); } });
  }
}
