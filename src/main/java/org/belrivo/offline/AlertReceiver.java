/*
 * Receives alarm broadcasts: "course" posts one reminder per class start and offset, while any
 * other action re-arms stored alarms and the sync job.
 */
package org.belrivo.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class AlertReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    if (!Alerts.own(context)) return;
    if (!"course".equals(intent.getAction())) {
      Alerts.restore(context);
      Alerts.scheduleJob(context);
      return;
    }
    if (!new Session(context).uid().equals(intent.getStringExtra("uid"))) return;
    long startsAt = intent.getLongExtra("start", 0);
    int minutes = intent.getIntExtra("minutes", 0);
    long now = System.currentTimeMillis();
    if (!AlertRules.deliver(startsAt, now, minutes)) return;
    String identity = "course-" + intent.getData() + "-" + startsAt;
    // The identity flag stops a repeated alarm from notifying twice.
    if (Alerts.prefs(context).getBoolean(identity, false)) return;
    // Rounds up to whole minutes, at least 1: with 9m30s left, (570,000 + 59,999) / 60,000 gives
    // 10.
    long wait = Math.max(1, (startsAt - now + 59_999) / 60_000);
    Alerts.show(context, identity, "Ton cours va commencer",
        intent.getStringExtra("title") + " · dans " + wait + " minutes", "classes");
    Alerts.prefs(context).edit().putBoolean(identity, true).commit();
  }
}
