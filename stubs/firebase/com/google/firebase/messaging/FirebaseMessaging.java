/*
 * Stand-in for the Firebase messaging client (the push service can't be reached here): getToken
 * gives a random device token, the same one until deleteToken.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseMessaging {
  private static final FirebaseMessaging instance = new FirebaseMessaging();
  private String token;
  private boolean autoInit;

  public static FirebaseMessaging getInstance() { return instance; }

  public synchronized void setAutoInitEnabled(boolean enabled) { autoInit = enabled; }

  public synchronized Task<String> getToken() {
    if (token == null) token = UUID.randomUUID().toString().replace("-", "") + ":device";
    return new Task<>(token);
  }

  public synchronized Task<Void> deleteToken() {
    token = null;
    return new Task<>(null);
  }
}
