// Stand-in for the host platform's ProjectTaskRunner: an extension that runs the project tasks it can run.
package com.intellij.task;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.Promise;

public abstract class ProjectTaskRunner {
  public static final ExtensionPointName<ProjectTaskRunner> EP_NAME = ExtensionPointName.create("com.intellij.projectTaskRunner", ProjectTaskRunner.class);

  public interface Result {
    boolean isAborted();

    boolean hasErrors();
  }

  public abstract boolean canRun(@NotNull ProjectTask projectTask);

  public boolean canRun(@NotNull Project project, @NotNull ProjectTask projectTask) {
    return canRun(projectTask);
  }

  /**
   * Abstract in this stub; the platform's run has a body that calls the older
   * notification-callback run.
   */
  public abstract Promise<Result> run(@NotNull Project project, @NotNull ProjectTaskContext context, ProjectTask @NotNull ... tasks);
}
