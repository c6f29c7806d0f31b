/*
 * Stand-in for the Firebase messaging service base class: a plain Service that the push service
 * would call with new tokens and incoming messages.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
  public void onNewToken(String token) { }

  public void onMessageReceived(RemoteMessage message) { }

  @Override public IBinder onBind(Intent intent) { return null; }
}
