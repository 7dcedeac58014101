// Stand-in for the host platform's Task: a job with a title, run with a progress indicator (a queued background task is one
// the launcher waits for).
package com.intellij.openapi.progress;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Task {
  protected final Project myProject;
  protected @NotNull String myTitle;
  private final boolean myCanBeCancelled;

  protected Task(@Nullable Project project, @NotNull String title, boolean canBeCancelled) {
    myProject = project;
    myTitle = title;
    myCanBeCancelled = canBeCancelled;
  }

  public abstract void run(@NotNull ProgressIndicator indicator);

  public Project getProject() {
    return myProject;
  }

  public @NotNull String getTitle() {
    return myTitle;
  }

  public boolean isCancellable() {
    return myCanBeCancelled;
  }

  public abstract static class Backgroundable extends Task {
    public Backgroundable(@Nullable Project project, @NotNull String title, boolean canBeCancelled) {
      super(project, title, canBeCancelled);
    }

    public Backgroundable(@Nullable Project project, @NotNull String title) {
      this(project, title, true);
    }

    public static final PerformInBackgroundOption ALWAYS_BACKGROUND = PerformInBackgroundOption.ALWAYS_BACKGROUND;

    /** Called after run() ends without an exception. */
    public void onSuccess() {
    }

    public Backgroundable(@Nullable Project project, @NotNull String title, boolean canBeCancelled,
                          @Nullable PerformInBackgroundOption backgroundOption) {
      this(project, title, canBeCancelled);
    }
  }

  /**
   * Runs the task on a pooled thread with its own indicator; a background task that ends without an exception is then told so.
   * The launcher waits for it with those of the background task queues, as the open host keeps running while it does.
   */
  public void queue() {
    BackgroundTaskQueue.taskStarted();
    com.intellij.openapi.application.ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        run(new EmptyProgressIndicator());
        if (this instanceof Backgroundable backgroundable) backgroundable.onSuccess();
      }
      finally {
        BackgroundTaskQueue.taskEnded();
      }
    });
  }

  /** A modal task that computes a result. */
  public abstract static class WithResult<T, E extends Exception> extends Task {
    private T myResult;
    private Exception myError;

    public WithResult(@Nullable Project project, @NotNull String title, boolean canBeCancelled) {
      super(project, title, canBeCancelled);
    }

    protected abstract T compute(@NotNull ProgressIndicator indicator) throws E;

    @Override
    public final void run(@NotNull ProgressIndicator indicator) {
      try {
        myResult = compute(indicator);
      }
      catch (Exception e) {
        myError = e;
      }
    }

    @SuppressWarnings("unchecked")
    public T getResult() throws E {
      if (myError instanceof RuntimeException re) throw re;
      if (myError != null) throw (E)myError;
      return myResult;
    }
  }

  /** A task run while the user waits, in a modal progress dialog. */
  public abstract static class Modal extends Task {
    public Modal(@Nullable Project project, @NotNull String title, boolean canBeCancelled) {
      super(project, title, canBeCancelled);
    }

    /** The caller waits for a modal task: it runs at once, on the calling thread. */
    @Override
    public void queue() {
      run(new EmptyProgressIndicator());
    }
  }

  /** Called when the task was cancelled. */
  public void onCancel() {
  }

  /** Called when run() ended with an exception: logged as an error, as the host does. */
  public void onThrowable(@NotNull Throwable error) {
    com.intellij.openapi.diagnostic.Logger.getInstance(Task.class).error(error);
  }

  /** Called last, however the task ended. */
  public void onFinished() {
  }
}
