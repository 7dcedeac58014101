// Stand-in for the host platform's JobScheduler: the application's shared scheduler of delayed and periodic tasks.
package com.intellij.concurrency;

import org.jetbrains.annotations.NotNull;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class JobScheduler {
  private static final ScheduledExecutorService SCHEDULER = new ScheduledThreadPoolExecutor(1, r -> {
    Thread thread = new Thread(r, "JobScheduler");
    thread.setDaemon(true);
    return thread;
  });

  private JobScheduler() {
  }

  public static @NotNull ScheduledExecutorService getScheduler() {
    return SCHEDULER;
  }
}
