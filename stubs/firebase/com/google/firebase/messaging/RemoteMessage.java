/*
 * Stand-in for a Firebase push message: its data map, built as the push service would deliver it.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
  private final Map<String, String> data;

  public RemoteMessage(Map<String, String> data) { this.data = new HashMap<>(data); }

  public Map<String, String> getData() { return data; }
}
