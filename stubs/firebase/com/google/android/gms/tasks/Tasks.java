/*
 * Stand-in for Google Play services' Tasks: await gives the result of a completed stand-in task.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.TimeUnit;

public final class Tasks {
  private Tasks() { }

  public static <T> T await(Task<T> task, long timeout, TimeUnit unit) { return task.result; }
}
