// Stand-in for the host platform's BackgroundTaskQueue: runs its tasks one after another in the application's background pool.
package com.intellij.openapi.progress;

import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BackgroundTaskQueue {
  private final String myTitle;
  /** The last task queued; the next one starts once it is done. */
  private java.util.concurrent.CompletableFuture<Void> myLast = java.util.concurrent.CompletableFuture.completedFuture(null);

  public BackgroundTaskQueue(@Nullable Project project, @NotNull String title) {
    myTitle = title;
  }

  public void run(@NotNull Task.Backgroundable task) {
    run(task, null, null);
  }

  public synchronized void run(@NotNull Task.Backgroundable task, @Nullable ModalityState modalityState, @Nullable ProgressIndicator indicator) {
    ProgressIndicator progress = indicator != null ? indicator : new EmptyProgressIndicator();
    myPending.add(task);
    ourUnfinished.register();
    myLast = myLast.exceptionally(e -> null).thenRunAsync(() -> {
      try {
        if (myPending.remove(task)) {
          ProgressManager.getInstance().runProcess(() -> task.run(progress), progress);
          task.onSuccess();
        }
      }
      catch (ProcessCanceledException e) {
        task.onCancel();
      }
      catch (Throwable e) {
        // The host hands a task's exception to the task, which logs it.
        task.onThrowable(e);
      }
      finally {
        ourUnfinished.arriveAndDeregister();
      }
    }, com.intellij.util.concurrency.AppExecutorUtil.getAppExecutorService());
  }

  /** The tasks of all queues that have not ended yet (one party stands for the waiters). */
  private static final java.util.concurrent.Phaser ourUnfinished = new java.util.concurrent.Phaser(1);

  /** A background task outside the queues (a coroutine's background progress) starts: the waiters wait for it too. */
  public static void taskStarted() {
    ourUnfinished.register();
  }

  public static void taskEnded() {
    ourUnfinished.arriveAndDeregister();
  }

  /** Waits until the tasks queued so far have ended: the open host keeps running while they do. */
  public static void waitForQueuedTasks() {
    ourUnfinished.arriveAndAwaitAdvance();
  }

  @Override
  public String toString() {
    return "BackgroundTaskQueue(" + myTitle + ")";
  }

  private final java.util.Set<Task.Backgroundable> myPending = java.util.concurrent.ConcurrentHashMap.newKeySet();

  /** Drops the tasks that have not started yet. */
  public void clear() {
    myPending.clear();
  }

  public void setForceAsyncInTests(boolean value, @Nullable com.intellij.openapi.Disposable parentDisposable) {
  }
}
