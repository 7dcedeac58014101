// Stand-in for the host platform's AppExecutorUtil: the shared pool for background work.
package com.intellij.util.concurrency;

import org.jetbrains.annotations.NotNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class AppExecutorUtil {
  private static final ExecutorService POOL = newPool("ApplicationPool");

  /** The pooled work that the current thread watches (see {@link #watchPooledTasks}), that its tasks are counted in. */
  private static final ThreadLocal<PooledWork> WATCHED = new ThreadLocal<>();

  /**
   * A pool of daemon threads, made as needed, whose tasks are counted in the work that the submitting thread watches, as
   * are those that these submit in turn.
   */
  public static @NotNull ExecutorService newPool(@NotNull String threadName) {
    return new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<>(), r -> {
      Thread thread = new Thread(r, threadName);
      thread.setDaemon(true);
      return thread;
    }) {
      @Override
      public void execute(@NotNull Runnable command) {
        PooledWork work = WATCHED.get();
        if (work == null) {
          super.execute(command);
          return;
        }
        work.changeRunning(1);
        super.execute(() -> {
          WATCHED.set(work);
          try {
            command.run();
          }
          finally {
            WATCHED.remove();
            work.changeRunning(-1);
          }
        });
      }
    };
  }

  /** Watches the pooled tasks that the current thread submits from now on, until {@link PooledWork#stopWatching}. */
  public static @NotNull PooledWork watchPooledTasks() {
    PooledWork work = new PooledWork(WATCHED.get());
    WATCHED.set(work);
    return work;
  }

  /** The pooled tasks that a thread submitted while it watched them, and those that these submitted, while they run. */
  public static final class PooledWork {
    private final PooledWork outer;
    private int running;

    private PooledWork(PooledWork outer) {
      this.outer = outer;
    }

    public void stopWatching() {
      WATCHED.set(outer);
    }

    /** Waits until each watched task has ended. */
    public synchronized void await() throws InterruptedException {
      while (running > 0) wait();
    }

    private synchronized void changeRunning(int delta) {
      running += delta;
      if (running == 0) notifyAll();
    }
  }

  private AppExecutorUtil() {
  }

  public static @NotNull ExecutorService getAppExecutorService() {
    return POOL;
  }

  private static final java.util.concurrent.ScheduledExecutorService SCHEDULED = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread thread = new Thread(r, "ApplicationScheduledPool");
    thread.setDaemon(true);
    return thread;
  });

  public static @NotNull java.util.concurrent.ScheduledExecutorService getAppScheduledExecutorService() {
    return SCHEDULED;
  }

  /** An executor that runs at most maxThreads tasks at once on the application pool. */
  public static @NotNull ExecutorService createBoundedApplicationPoolExecutor(@NotNull String name, int maxThreads) {
    return java.util.concurrent.Executors.newFixedThreadPool(Math.max(1, maxThreads), r -> {
      Thread thread = new Thread(r, name);
      thread.setDaemon(true);
      return thread;
    });
  }
}
