package com.jetbrains.cidr.execution;

import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/**
 * A run configuration that builds a target in a build configuration and runs it.
 */
public abstract class CidrRunConfiguration<BC, TARGET> extends RunConfigurationBase<Object>
  implements ConsoleOptions, ElevationOptions {
  protected CidrRunConfiguration(@NotNull Project project, String name) {
    super(project, name);
  }

  /** The build target this configuration builds; null when it names none. */
  public @org.jetbrains.annotations.Nullable TARGET getBuildTarget() {
    return null;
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
}
