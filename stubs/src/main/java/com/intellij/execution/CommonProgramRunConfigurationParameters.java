// Stand-in for the host platform's CommonProgramRunConfigurationParameters: program arguments, working directory and environment of a run configuration.
package com.intellij.execution;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

public interface CommonProgramRunConfigurationParameters {
  void setProgramParameters(@Nullable String value);

  @Nullable String getProgramParameters();

  void setWorkingDirectory(@Nullable String value);

  @Nullable String getWorkingDirectory();

  void setEnvs(@NotNull Map<String, String> envs);

  @NotNull Map<String, String> getEnvs();

  void setPassParentEnvs(boolean passParentEnvs);

  boolean isPassParentEnvs();

  /** The project of the run configuration (none in this stand-in unless the configuration says). */
  default @org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project getProject() {
    return null;
  }
}
