package com.jetbrains.cidr.execution;

import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.util.Pair;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Links run configurations of one build system to its build targets and build configurations:
 * which target a resolve configuration compiles for, and which target and configuration a run
 * configuration builds.
 */
public interface CidrTargetRunConfigurationBinder<BC extends CidrBuildConfiguration, TARGET extends CidrBuildTarget<BC>, CONFIGURATION extends CidrRunConfiguration<BC, TARGET>> {
  @Nullable
  TARGET getTargetFromResolveConfiguration(@NotNull OCResolveConfiguration configuration);

  boolean isSupportedRunConfiguration(@NotNull RunConfiguration configuration);

  /**
   * The target the configuration builds and the build configuration it builds it in; either may be
   * null when the configuration names none or the model does not hold it.
   */
  @NotNull
  Pair<TARGET, BC> getTargetAndConfiguration(@NotNull CONFIGURATION configuration);
}
