// Stand-in for the host platform's DumbService: indexes are never being built here, so the project is always smart; only while
// it opens, the dumb-mode tasks and the work waiting for smart mode wait for its startup activities, as the host's scanning at open.
package com.intellij.openapi.project;

import com.intellij.openapi.application.ApplicationManager;
import org.jetbrains.annotations.NotNull;

public class DumbService {
  /** Told when indexing starts and ends; this host never indexes. */
  public interface DumbModeListener {
    default void enteredDumbMode() {
    }

    default void exitDumbMode() {
    }
  }

  public static final com.intellij.util.messages.Topic<DumbModeListener> DUMB_MODE =
    new com.intellij.util.messages.Topic<>("dumb mode", DumbModeListener.class);

  private final Project myProject;

  protected DumbService(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull DumbService getInstance(@NotNull Project project) {
    return new DumbService(project);
  }

  public static boolean isDumb(@NotNull Project project) {
    return false;
  }

  public boolean isDumb() {
    return false;
  }

  public void runReadActionInSmartMode(@NotNull Runnable r) {
    ApplicationManager.getApplication().runReadAction(r);
  }

  /** The work waiting for the end of each opening project's startup activities, in order. */
  private static final java.util.Map<Project, java.util.List<Runnable>> ourOpening = new java.util.HashMap<>();

  /** Opens the project with open (its components and startup activities), then runs the work queued meanwhile. */
  public static void whileOpening(@NotNull Project project, @NotNull Runnable open) {
    synchronized (ourOpening) {
      ourOpening.put(project, new java.util.ArrayList<>());
    }
    try {
      open.run();
    }
    finally {
      java.util.List<Runnable> waiting;
      synchronized (ourOpening) {
        waiting = ourOpening.remove(project);
      }
      waiting.forEach(Runnable::run);
    }
  }

  /** The queued dumb mode tasks, run one after another in the background (off the UI thread), as the host runs them. */
  private static final com.intellij.openapi.progress.BackgroundTaskQueue ourTasks =
    new com.intellij.openapi.progress.BackgroundTaskQueue(null, "Dumb mode tasks");

  private boolean runAfterOpen(@NotNull Runnable runnable) {
    synchronized (ourOpening) {
      java.util.List<Runnable> waiting = ourOpening.get(myProject);
      if (waiting != null) waiting.add(runnable);
      return waiting != null;
    }
  }

  /** Runs at once, or once the opening project's startup activities have run. */
  public void runWhenSmart(@NotNull Runnable runnable) {
    if (!runAfterOpen(runnable)) runnable.run();
  }

  /**
   * Queues the task, or does so once the opening project's startup activities have run; there are no indexes to wait for
   * here, so it starts once the tasks before it end.
   */
  public void queueTask(@NotNull DumbModeTask task) {
    Runnable queue = () -> ourTasks.run(new com.intellij.openapi.progress.Task.Backgroundable(myProject, "Dumb mode task") {
      @Override
      public void run(@NotNull com.intellij.openapi.progress.ProgressIndicator indicator) {
        task.performInDumbMode(indicator);
      }
    });
    if (!runAfterOpen(queue)) queue.run();
  }

  /** The queued tasks end in the background; nothing here runs them sooner. */
  public void completeJustSubmittedTasks() {
  }
}
