package com.jetbrains.cidr.execution;

import com.intellij.execution.ExecutionTarget;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A run configuration that builds a target in a build configuration and runs it.
 */
public abstract class CidrRunConfiguration<BC, TARGET> extends RunConfigurationBase<Object>
  implements ConsoleOptions, ElevationOptions {
  protected CidrRunConfiguration(@NotNull Project project, String name) {
    super(project, name);
  }

  private boolean myUseExternalConsole;
  private boolean myElevated;

  /** Whether the program runs in a console window of its own. */
  @Override
  public boolean isUseExternalConsole() {
    return myUseExternalConsole;
  }

  @Override
  public void setUseExternalConsole(boolean useExternalConsole) {
    myUseExternalConsole = useExternalConsole;
  }

  /** Whether the program runs with elevated rights. */
  @Override
  public boolean isElevated() {
    return myElevated;
  }

  @Override
  public void setElevated(boolean elevated) {
    myElevated = elevated;
  }

  /** The settings the sources of the target built for the execution target are resolved with; none by default. */
  public @Nullable OCResolveConfiguration getResolveConfiguration(@NotNull ExecutionTarget target) {
    return null;
  }
}
