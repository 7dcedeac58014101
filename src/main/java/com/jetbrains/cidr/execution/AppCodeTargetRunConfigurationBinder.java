/*
 * Connects the shared CIDR run-configuration binding to Xcode projects. It finds the target of a
 * resolve configuration through the Xcode metadata and accepts only AppCode run configurations.
 * For an accepted configuration it pairs its target with its build configuration, each adapted to
 * the AppCode build model types.
 */
package com.jetbrains.cidr.execution;

import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.util.Pair;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.xcode.model.AppCodeBuildConfiguration;
import com.jetbrains.cidr.xcode.model.AppCodeBuildTarget;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Links Xcode run configurations to the targets and build configurations of the Xcode projects.
 */
public final class AppCodeTargetRunConfigurationBinder
  implements CidrTargetRunConfigurationBinder<AppCodeBuildConfiguration, AppCodeBuildTarget<?>, AppCodeRunConfiguration> {
  /**
   * The only instance, since the constructor is private; callers share it.
   */
  public static final AppCodeTargetRunConfigurationBinder INSTANCE = new AppCodeTargetRunConfigurationBinder();

  private AppCodeTargetRunConfigurationBinder() {
  }

  @Override
  public @Nullable AppCodeBuildTarget<?> getTargetFromResolveConfiguration(@NotNull OCResolveConfiguration configuration) {
    // The target found for the resolve configuration is adapted before it is returned, and the
    // result may be null.
    return AppCodeBuildTarget.adapt(XcodeMetaData.getTargetFor(configuration));
  }

  @Override
  public boolean isSupportedRunConfiguration(@NotNull RunConfiguration configuration) {
    return configuration instanceof AppCodeRunConfiguration;
  }

  @Override
  public @NotNull Pair<AppCodeBuildTarget<?>, AppCodeBuildConfiguration> getTargetAndConfiguration(@NotNull AppCodeRunConfiguration configuration) {
    // Target first, build configuration second; each is adapted from what the run configuration
    // currently holds.
    return Pair.create(AppCodeBuildTarget.adapt(configuration.getTarget()), AppCodeBuildConfiguration.adapt(configuration.getConfiguration()));
  }
}
