// Stand-in for the host platform's ProgressManager: runs the work in the calling thread, with no
// dialog shown.
package com.intellij.openapi.progress;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ThrowableComputable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProgressManager {
  private static final ProgressManager INSTANCE = new ProgressManager();
  private static final ThreadLocal<ProgressIndicator> CURRENT = new ThreadLocal<>();

  public static @NotNull ProgressManager getInstance() {
    return INSTANCE;
  }

  public static void checkCanceled() {
    ProgressIndicator indicator = CURRENT.get();
    if (indicator != null) indicator.checkCanceled();
  }

  public ProgressIndicator getProgressIndicator() {
    return CURRENT.get();
  }

  /** Runs the process under the indicator; true when it finished without being cancelled. */
  public boolean runProcessWithProgressSynchronously(@NotNull Runnable process, @NotNull String title, boolean canBeCanceled,
                                                     @Nullable Project project) {
    try {
      runProcess(process, new EmptyProgressIndicator());
      return true;
    }
    catch (ProcessCanceledException e) {
      return false;
    }
  }

  public <T, E extends Exception> T runProcessWithProgressSynchronously(@NotNull ThrowableComputable<T, E> process, @NotNull String title,
                                                                        boolean canBeCanceled, @Nullable Project project) throws E {
    ProgressIndicator previous = CURRENT.get();
    CURRENT.set(new EmptyProgressIndicator());
    try {
      return process.compute();
    }
    finally {
      CURRENT.set(previous);
    }
  }

  public void runProcess(@NotNull Runnable process, @Nullable ProgressIndicator indicator) {
    ProgressIndicator previous = CURRENT.get();
    CURRENT.set(indicator);
    try {
      if (indicator != null) indicator.start();
      process.run();
    }
    finally {
      if (indicator != null) indicator.stop();
      CURRENT.set(previous);
    }
  }

  /** Runs the task in place with a fresh indicator, then tells it how it ended (an exception goes to its onThrowable, as in the host). */
  public void run(@NotNull Task task) {
    ProgressIndicator indicator = new EmptyProgressIndicator();
    try {
      runProcess(() -> task.run(indicator), indicator);
      if (task instanceof Task.Backgroundable backgroundable) backgroundable.onSuccess();
    }
    catch (ProcessCanceledException e) {
      task.onCancel();
    }
    catch (Throwable e) {
      task.onThrowable(e);
    }
    finally {
      task.onFinished();
    }
  }
  public static ProgressIndicator getGlobalProgressIndicator() {
    return CURRENT.get();
  }

  /** Runs the task in place with a fresh indicator and gives its result. */
  public <T, E extends Exception> T run(@NotNull Task.WithResult<T, E> task) throws E {
    run((Task)task);
    return task.getResult();
  }

  /** Nothing is prioritized here; the computation runs at once. */
  public <T, E extends Throwable> T computePrioritized(@NotNull com.intellij.openapi.util.ThrowableComputable<T, E> computable) throws E {
    return computable.compute();
  }

  /** Runs the process in place under the indicator (as runProcess does). */
  public void executeProcessUnderProgress(@NotNull Runnable process, @Nullable ProgressIndicator indicator) {
    ProgressIndicator previous = CURRENT.get();
    CURRENT.set(indicator);
    try {
      if (indicator != null) indicator.checkCanceled();
      process.run();
    }
    finally {
      CURRENT.set(previous);
    }
  }

  /** Shows the text as the secondary text of the current progress, if there is one. */
  public static void progress2(@NotNull String text) {
    ProgressIndicator indicator = getGlobalProgressIndicator();
    if (indicator != null) indicator.setText2(text);
  }

  public <T, E extends Exception> T computeInNonCancelableSection(@NotNull com.intellij.openapi.util.ThrowableComputable<T, E> computable) throws E {
    return computable.compute();
  }

  /** Runs the task on a pooled thread under the given indicator, then tells it how it ended. */
  public void runProcessWithProgressAsynchronously(@NotNull Task.Backgroundable task, @NotNull ProgressIndicator indicator) {
    com.intellij.openapi.application.ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        task.run(indicator);
        task.onSuccess();
      }
      catch (ProcessCanceledException e) {
        task.onCancel();
      }
      catch (Throwable e) {
        task.onThrowable(e);
      }
      finally {
        task.onFinished();
      }
    });
  }
}
