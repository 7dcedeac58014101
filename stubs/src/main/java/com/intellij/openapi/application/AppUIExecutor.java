// Stand-in for the host platform's AppUIExecutor: submits a task to run later on the application's event thread, skipped once its expirable is disposed.
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ComponentManager;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public final class AppUIExecutor {
  private final List<Disposable> expirables = new ArrayList<>();

  private AppUIExecutor() {
  }

  public static @NotNull AppUIExecutor onWriteThread() {
    return new AppUIExecutor();
  }

  public @NotNull AppUIExecutor later() {
    return this;
  }

  public @NotNull AppUIExecutor expireWith(@NotNull Disposable parentDisposable) {
    expirables.add(parentDisposable);
    return this;
  }

  public void submit(@NotNull Runnable task) {
    ApplicationManager.getApplication().invokeLater(() -> {
      for (Disposable d : expirables) {
        if (d instanceof ComponentManager && ((ComponentManager)d).isDisposed()) return;
      }
      task.run();
    });
  }

  public static @NotNull AppUIExecutor onUiThread() {
    return new AppUIExecutor();
  }

  /** Nothing is indexed here, so the project is always in smart mode. */
  public @NotNull AppUIExecutor inSmartMode(@NotNull com.intellij.openapi.project.Project project) {
    return this;
  }

  /** Runs the task later on the event thread, as submit does. */
  public void execute(@NotNull Runnable task) {
    submit(task);
  }
}
