package com.jetbrains.cidr.execution;

import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The run configuration selected in a project, and the build target a run configuration builds.
 */
public final class CidrRunConfigurationUtil {
  private CidrRunConfigurationUtil() {
  }

  /** The selected run configuration when it is of the given class; null otherwise. */
  public static <T> @Nullable T getSelectedRunConfiguration(@NotNull Project project, @NotNull Class<T> configurationClass) {
    RunnerAndConfigurationSettings settings = RunManager.getInstance(project).getSelectedConfiguration();
    RunConfiguration configuration = settings == null ? null : settings.getConfiguration();
    return configurationClass.isInstance(configuration) ? configurationClass.cast(configuration) : null;
  }

  /** The target the configuration builds; null without a configuration or a target it names. */
  public static @Nullable Object getTarget(@Nullable CidrRunConfiguration<?, ?> configuration) {
    return configuration == null ? null : configuration.getBuildTarget();
  }
}
