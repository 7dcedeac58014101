// Stand-in for the host platform's SingleAlarm: runs one task after a delay; a new request cancels
// the pending one.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SingleAlarm {
  /**
   * In this stub, tasks run on this one daemon thread, not on the event dispatch thread that the
   * platform's alarm uses by default.
   */
  private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread thread = new Thread(r, "SingleAlarm");
    thread.setDaemon(true);
    return thread;
  });

  private final Runnable task;
  private final int delay;
  private ScheduledFuture<?> pending;

  public SingleAlarm(@NotNull Runnable task, int delay) {
    this.task = task;
    this.delay = delay;
  }

  public synchronized void cancelAndRequest() {
    cancel();
    pending = SCHEDULER.schedule(task, delay, TimeUnit.MILLISECONDS);
  }

  public synchronized void request() {
    if (pending == null || pending.isDone()) pending = SCHEDULER.schedule(task, delay, TimeUnit.MILLISECONDS);
  }

  public synchronized void cancel() {
    if (pending != null) pending.cancel(false);
    pending = null;
  }
}
