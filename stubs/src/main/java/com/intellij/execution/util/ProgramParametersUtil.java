// Stand-in for the host platform's ProgramParametersUtil: the working directory a run configuration names.
package com.intellij.execution.util;

import com.intellij.execution.CommonProgramRunConfigurationParameters;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProgramParametersUtil {
  private ProgramParametersUtil() {
  }

  /** The configuration's working directory as it is set ("" when none is). */
  public static @NotNull String getWorkingDir(@NotNull CommonProgramRunConfigurationParameters configuration,
                                              @NotNull Project project, @Nullable Module module) {
    String dir = configuration.getWorkingDirectory();
    return dir == null ? "" : dir;
  }
}
