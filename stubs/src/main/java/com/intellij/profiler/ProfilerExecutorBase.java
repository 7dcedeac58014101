// Stand-in for the host profiler's ProfilerExecutorBase: the executor that starts a configuration under a profiler.
package com.intellij.profiler;

import com.intellij.execution.Executor;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public abstract class ProfilerExecutorBase extends Executor {
  /** The id of the action that runs the context configuration with this executor. */
  public abstract @NotNull String getContextActionId();

  /** Whether the executor is offered for the project. */
  public boolean isApplicable(@NotNull Project project) {
    return true;
  }
}
