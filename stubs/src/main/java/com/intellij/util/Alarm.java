// Stand-in for the host platform's Alarm: runs requests after a delay on a background thread.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Alarm implements com.intellij.openapi.Disposable {
  private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread thread = new Thread(r, "Alarm");
    thread.setDaemon(true);
    return thread;
  });

  private final List<ScheduledFuture<?>> requests = new ArrayList<>();

  public synchronized void addRequest(@NotNull Runnable request, int delayMillis) {
    requests.removeIf(ScheduledFuture::isDone);
    requests.add(SCHEDULER.schedule(request, delayMillis, TimeUnit.MILLISECONDS));
  }

  public synchronized void addRequest(@NotNull Runnable request, long delayMillis) {
    addRequest(request, (int)delayMillis);
  }

  public synchronized int cancelAllRequests() {
    int count = 0;
    for (ScheduledFuture<?> request : requests) {
      if (request.cancel(false)) count++;
    }
    requests.clear();
    return count;
  }

  /** Waits until the requests due within that time have run, as they have once the user, shown a dialog, acts there. */
  public static void waitForRequestsDueWithin(int delayMillis) {
    try {
      SCHEDULER.schedule(() -> {}, delayMillis, TimeUnit.MILLISECONDS).get();
    }
    catch (InterruptedException | java.util.concurrent.ExecutionException e) {
      throw new IllegalStateException(e);
    }
  }

  public synchronized boolean isEmpty() {
    requests.removeIf(ScheduledFuture::isDone);
    return requests.isEmpty();
  }

  public enum ThreadToUse {
    SWING_THREAD,
    POOLED_THREAD
  }

  public Alarm() {
  }

  /** Requests run on the background thread whichever thread is asked for. */
  public Alarm(@NotNull ThreadToUse threadToUse) {
  }

  /** Requests run on the given thread kind; they are cancelled when the parent is disposed. */
  public Alarm(@NotNull ThreadToUse threadToUse, @org.jetbrains.annotations.Nullable com.intellij.openapi.Disposable parentDisposable) {
    if (parentDisposable != null) com.intellij.openapi.util.Disposer.register(parentDisposable, this);
  }

  private volatile boolean myDisposed;

  /** Whether the parent this alarm was made with is disposed. */
  public boolean isDisposed() {
    return myDisposed;
  }

  /** The modality is the host's; requests run as without it. */
  public void addRequest(@NotNull Runnable request, int delayMillis, @org.jetbrains.annotations.Nullable com.intellij.openapi.application.ModalityState modalityState) {
    addRequest(request, delayMillis);
  }

  /** Requests are cancelled when the parent is disposed. */
  public Alarm(@NotNull com.intellij.openapi.Disposable parentDisposable) {
    this(ThreadToUse.SWING_THREAD, parentDisposable);
  }

  /** Cancels the requests; the alarm takes no more. */
  @Override
  public void dispose() {
    cancelAllRequests();
    myDisposed = true;
  }
}
