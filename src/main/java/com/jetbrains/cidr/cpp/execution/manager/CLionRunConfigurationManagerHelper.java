package com.jetbrains.cidr.cpp.execution.manager;

import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.impl.RunManagerImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.jetbrains.cidr.cpp.execution.CLionRunConfiguration;
import com.jetbrains.cidr.execution.BuildTargetAndConfigurationData;
import com.jetbrains.cidr.execution.CidrBuildConfiguration;
import com.jetbrains.cidr.execution.CidrBuildConfigurationHelper;
import com.jetbrains.cidr.execution.CidrBuildConfigurationHelperWithTypeMapper;
import com.jetbrains.cidr.execution.CidrBuildTarget;
import org.jetbrains.annotations.NotNull;

import java.util.Comparator;
import java.util.function.Predicate;

/**
 * What the run configuration manager needs from one build system: its build targets, the run
 * configurations it owns, how to make a configuration for a target and how to keep one up to date.
 */
public interface CLionRunConfigurationManagerHelper {
  @NotNull CidrBuildConfigurationHelper<? extends CidrBuildConfiguration, ? extends CidrBuildTarget<?>> getBuildHelper(@NotNull Project project);

  /** The settings whose configurations are of the build system's types: by default any C/C++ run configuration. */
  default @NotNull Predicate<RunnerAndConfigurationSettings> getRunConfigurationTypeFilter() {
    return settings -> settings.getConfiguration() instanceof CLionRunConfiguration;
  }

  /** The settings the manager keeps in line with the build targets: by default all of the build system's types. */
  default @NotNull Predicate<RunnerAndConfigurationSettings> getRunConfigurationsFilter() {
    return getRunConfigurationTypeFilter();
  }

  /** The name of the project the build targets belong to; a configuration of another project's target names that project too. */
  default @NotNull String getProjectName(@NotNull Project project) {
    return project.getName();
  }

  /** The order of the configurations, the first one being selected when none is: by target name, those without a target last. */
  default @NotNull Comparator<? super Pair<RunnerAndConfigurationSettings, CLionRunConfiguration<?, ?>>> getConfigurationsComparator() {
    return Comparator.comparing((Pair<RunnerAndConfigurationSettings, CLionRunConfiguration<?, ?>> pair) -> {
      BuildTargetAndConfigurationData data = pair.second.getTargetAndConfigurationData();
      return data == null || data.target == null ? null : data.target.targetName;
    }, Comparator.nullsLast(Comparator.naturalOrder()));
  }

  /** The factory of the configuration made for a target: the first one of the type the build helper maps the target to. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  default @NotNull ConfigurationFactory getConfigurationFactory(@NotNull CidrBuildConfigurationHelper<?, ?> buildHelper,
                                                                @NotNull CidrBuildTarget<?> buildTarget) {
    return ((CidrBuildConfigurationHelperWithTypeMapper)buildHelper).getDefaultTargetType(buildTarget).getConfigurationFactories()[0];
  }

  /** Brings a kept configuration in line with its target's build configurations; by default it stays as it is. */
  default void updateBuildConfiguration(@NotNull RunManagerImpl runManager,
                                        @NotNull CidrBuildConfigurationHelper<?, ?> buildHelper,
                                        @NotNull RunnerAndConfigurationSettings settings,
                                        @NotNull CLionRunConfiguration<?, ?> config) {
  }
}
