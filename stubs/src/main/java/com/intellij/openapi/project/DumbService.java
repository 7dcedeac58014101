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

  /** Runs the task at once: there are no indexes to wait for here, so there is no dumb mode. */
  public void queueTask(@NotNull DumbModeTask task) {
    task.performInDumbMode(new com.intellij.openapi.progress.EmptyProgressIndicator());
  }

  /** Tasks run at once here, so none is ever waiting. */
  public void completeJustSubmittedTasks() {
  }
}
