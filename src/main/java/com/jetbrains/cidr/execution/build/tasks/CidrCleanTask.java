package com.jetbrains.cidr.execution.build.tasks;

import com.intellij.task.ProjectTask;
import com.jetbrains.cidr.execution.CidrBuildConfiguration;
import org.jetbrains.annotations.NotNull;

/**
 * A task that cleans what was built in one build configuration.
 */
public interface CidrCleanTask extends ProjectTask {
  @NotNull CidrBuildConfiguration getBuildConfiguration();
}
