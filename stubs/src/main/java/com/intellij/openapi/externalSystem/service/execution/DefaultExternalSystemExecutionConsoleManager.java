// Stand-in for the host platform's DefaultExternalSystemExecutionConsoleManager: the console of an external-system
// task, with no actions of its own.
package com.intellij.openapi.externalSystem.service.execution;

import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTask;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Unlike the platform class, which extends ExternalSystemExecutionConsoleManager, this stub has no
 * base class and attaches no console.
 */
public class DefaultExternalSystemExecutionConsoleManager {
  public @NotNull ProjectSystemId getExternalSystemId() {
    return new ProjectSystemId("IDE");
  }

  public boolean isApplicableFor(@NotNull ExternalSystemTask task) {
    return true;
  }

  public AnAction @NotNull [] getCustomActions(@NotNull Project project, @NotNull ExternalSystemTask task,
                                               @Nullable ExecutionEnvironment env) {
    return new AnAction[0];
  }

  public AnAction @NotNull [] getCustomContextActions(@NotNull Project project, @NotNull ExternalSystemTask task,
                                                      @Nullable ExecutionEnvironment env) {
    return new AnAction[0];
  }
}
