/*
 * Runs each scheduled sync on its own single-thread executor, keyed by job id so onStopJob can
 * interrupt it; a run refreshes live classes, then school alerts, and tells JobScheduler whether
 * to retry.
 */
package org.belrivo.offline;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class AlertSyncService extends JobService {
  private final ConcurrentMap<Integer, ExecutorService> jobs = new ConcurrentHashMap<>();

  @Override public boolean onStartJob(JobParameters parameters) {
    if (!Alerts.own(this)) return false;
    ExecutorService worker = Executors.newSingleThreadExecutor();
    jobs.put(parameters.getJobId(), worker);
    worker.execute(() -> {
      // Retry unless the run gets far enough to decide otherwise.
      boolean retry = true;
      boolean classesFailed = false;
      try {
        SchoolPush.register(this);
        Session session = new Session(this);
        String uid = session.uid();
        session.ensure();
        try {
          JSONObject live = session.json("https://school.example/api/my-live-classes",
              "GET", null, true);
          // Results are applied only if the account did not change during the request.
          if (Alerts.own(this) && uid.equals(new Session(this).uid())) {
            Alerts.updateClasses(this, live);
          }
        } catch (Exception ignored) { classesFailed = true; }
        // Retry is cleared only when the school sync succeeds or ownership lapsed; even then a
        // failed class fetch still asks for a retry.
        if (!Alerts.own(this) || !uid.equals(new Session(this).uid()) || Alerts.syncSchool(this, session)) {
          retry = classesFailed;
        }
      } catch (Exception ignored) {
      } finally {
        // The two-argument remove leaves a newer worker stored under the same id untouched.
        jobs.remove(parameters.getJobId(), worker);
        jobFinished(parameters, retry);
        worker.shutdown();
      }
    });
    return true;
  }

  @Override public boolean onStopJob(JobParameters parameters) {
    ExecutorService worker = jobs.remove(parameters.getJobId());
    if (worker != null) worker.shutdownNow();
    // Asks for rescheduling only while alerts still belong to this account.
    return Alerts.own(this);
  }
}
