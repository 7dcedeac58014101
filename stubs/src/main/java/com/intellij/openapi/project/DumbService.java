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

  /** Runs the task at once (there are no indexes to wait for here), or once the opening project's startup activities have run. */
  public void queueTask(@NotNull DumbModeTask task) {
    Runnable perform = () -> task.performInDumbMode(new com.intellij.openapi.progress.EmptyProgressIndicator());
    if (!runAfterOpen(perform)) perform.run();
  }

  /** Tasks run at once here, so none is ever waiting. */
  public void completeJustSubmittedTasks() {
  }
}
