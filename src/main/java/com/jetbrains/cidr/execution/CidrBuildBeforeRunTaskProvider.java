package com.jetbrains.cidr.execution;

import com.intellij.execution.BeforeRunTask;
import com.intellij.execution.BeforeRunTaskProvider;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.util.Key;
import com.jetbrains.cidr.CidrExecutionBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The step that builds a run configuration's product before it runs. Each build system's provider
 * says which configurations it builds and how it runs the build.
 */
public abstract class CidrBuildBeforeRunTaskProvider extends BeforeRunTaskProvider<BeforeRunTask<?>> {
  public static final Key<BeforeRunTask<?>> ID = Key.create("CidrBuildBeforeRunTask");

  /** The build step of one run configuration; on when it is made. */
  public static final class CidrBuildBeforeRunTask extends BeforeRunTask<BeforeRunTask<?>> {
    public CidrBuildBeforeRunTask() {
      super(ID);
      setEnabled(true);
    }
  }

  @Override
  public Key<BeforeRunTask<?>> getId() {
    return ID;
  }

  @Override
  public String getName() {
    return CidrExecutionBundle.message("run.task.name.build");
  }

  @Nullable
  @Override
  public BeforeRunTask<?> createTask(@NotNull RunConfiguration runConfiguration) {
    return new CidrBuildBeforeRunTask();
  }
}
