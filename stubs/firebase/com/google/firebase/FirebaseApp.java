/*
 * Stand-in for the Firebase client's app object (Google Play services can't run here): only the
 * members the app calls. Initialising records one default app for the process.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseApp {
  private static final List<FirebaseApp> apps = new ArrayList<>();

  private FirebaseApp() { }

  public static synchronized List<FirebaseApp> getApps(Context context) { return new ArrayList<>(apps); }

  public static synchronized FirebaseApp initializeApp(Context context) {
    if (apps.isEmpty()) apps.add(new FirebaseApp());
    return apps.get(0);
  }
}
