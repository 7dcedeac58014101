// Stand-in for the host platform's ProjectTaskRunner: a build system's runner of build tasks, found through its extension point.
package com.intellij.task;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public abstract class ProjectTaskRunner {
  public static final ExtensionPointName<ProjectTaskRunner> EP_NAME = ExtensionPointName.create("com.intellij.projectTaskRunner");

  public abstract boolean canRun(@NotNull Project project, @NotNull ProjectTask projectTask);
}
