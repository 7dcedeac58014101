// Stand-in for the host platform's BackgroundTaskQueue: runs its tasks one after another on one background thread.
package com.intellij.openapi.progress;

import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundTaskQueue {
  private final String myTitle;
  private final ExecutorService myExecutor;

  public BackgroundTaskQueue(@Nullable Project project, @NotNull String title) {
    myTitle = title;
    myExecutor = Executors.newSingleThreadExecutor(r -> {
      Thread thread = new Thread(r, title);
      thread.setDaemon(true);
      return thread;
    });
    ourQueues.add(this);
  }

  private static final java.util.Set<BackgroundTaskQueue> ourQueues = java.util.concurrent.ConcurrentHashMap.newKeySet();

  /** Waits until the tasks queued so far on every queue have run (the launcher waits so before it exits, as the host runs on). */
  public static void waitForQueuedTasks() throws Exception {
    for (BackgroundTaskQueue queue : ourQueues) queue.myExecutor.submit(() -> { }).get();
  }

  public void run(@NotNull Task.Backgroundable task) {
    run(task, null, null);
  }

  public void run(@NotNull Task.Backgroundable task, @Nullable ModalityState modalityState, @Nullable ProgressIndicator indicator) {
    ProgressIndicator progress = indicator != null ? indicator : new EmptyProgressIndicator();
    myPending.add(task);
    myExecutor.execute(() -> {
      if (myPending.remove(task)) {
        ProgressManager.getInstance().runProcess(() -> task.run(progress), progress);
        task.onSuccess();
      }
    });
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
