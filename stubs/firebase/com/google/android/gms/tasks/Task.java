/*
 * Stand-in for a Google Play services task: the stand-in messaging client completes each at once.
 */
package com.google.android.gms.tasks;

public final class Task<T> {
  final T result;

  public Task(T result) { this.result = result; }
}
