// Stand-in for the host platform's DumbService: indexes are never being built here, so the project is always smart.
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

  /** The project is never dumb here, so the task runs at once. */
  public void runWhenSmart(@NotNull Runnable runnable) {
    runnable.run();
  }

  /** The queued dumb mode tasks, run one after another in the background (off the UI thread), as the host runs them. */
  private static final com.intellij.openapi.progress.BackgroundTaskQueue ourTasks =
    new com.intellij.openapi.progress.BackgroundTaskQueue(null, "Dumb mode tasks");

  /** Queues the task; there are no indexes to wait for here, so it starts once the tasks before it end. */
  public void queueTask(@NotNull DumbModeTask task) {
    ourTasks.run(new com.intellij.openapi.progress.Task.Backgroundable(myProject, "Dumb mode task") {
      @Override
      public void run(@NotNull com.intellij.openapi.progress.ProgressIndicator indicator) {
        task.performInDumbMode(indicator);
      }
    });
  }

  /** The queued tasks end in the background; nothing here runs them sooner. */
  public void completeJustSubmittedTasks() {
  }
}
