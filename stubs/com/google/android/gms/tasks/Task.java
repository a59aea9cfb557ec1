// Stand-in for Google Play services tasks: a task that has already finished.
package com.google.android.gms.tasks;

public class Task<T> {
  public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
  }

  private final Exception exception;

  public Task(Exception exception) {
    this.exception = exception;
  }

  public boolean isSuccessful() {
    return exception == null;
  }

  public Exception getException() {
    return exception;
  }

  public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
    // Runs the listener inline; Play services posts it to the main thread.
    listener.onComplete(this);
    return this;
  }
}
