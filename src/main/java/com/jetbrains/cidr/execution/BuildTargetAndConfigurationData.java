package com.jetbrains.cidr.execution;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The build target a run configuration builds, with the name of the build configuration to build it
 * in (null for the default one).
 */
public final class BuildTargetAndConfigurationData {
  public final @Nullable BuildTargetData target;
  public final @Nullable String configurationName;

  public BuildTargetAndConfigurationData(@Nullable BuildTargetData target, @Nullable String configurationName) {
    this.target = target;
    this.configurationName = configurationName;
  }

  public BuildTargetAndConfigurationData(@Nullable String projectName, @NotNull String targetName, @Nullable String configurationName) {
    this(new BuildTargetData(projectName, targetName), configurationName);
  }

  /** The target (none for a configuration that builds all targets) and the configuration to build it in. */
  public BuildTargetAndConfigurationData(@Nullable CidrBuildTarget<?> target, @Nullable CidrBuildConfiguration configuration) {
    this(target == null ? null : new BuildTargetData(target), configuration == null ? null : configuration.getName());
  }

  public @Nullable BuildTargetData getTarget() {
    return target;
  }

  public @Nullable String getConfigurationName() {
    return configurationName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof BuildTargetAndConfigurationData)) return false;
    BuildTargetAndConfigurationData that = (BuildTargetAndConfigurationData)o;
    return Objects.equals(target, that.target) && Objects.equals(configurationName, that.configurationName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(target, configurationName);
  }

  @Override
  public String toString() {
    return configurationName == null ? String.valueOf(target) : target + " | " + configurationName;
  }

  /**
   * The text that names a target with its project and configuration, e.g. "App | App | Debug".
   */
  @NotNull
  public static String formatDisplayString(@Nullable String projectName, @NotNull String targetName, @Nullable String configurationName) {
    String target = new BuildTargetData(projectName, targetName).getDisplayString();
    return configurationName == null ? target : target + " | " + configurationName;
  }

  /**
   * Whether the data names a target; else the problem is added to the problems, when given.
   */
  public static boolean checkData(@NotNull CidrBuildConfigurationHelper<?, ?> helper,
                                  @Nullable BuildTargetAndConfigurationData data,
                                  @Nullable BuildConfigurationProblems problems) {
    if (data != null && data.target != null) return true;
    if (problems != null) {
      problems.problems.add(com.jetbrains.cidr.CidrExecutionBundle.message("build.configuration.parameterNotSelected", helper.getTargetTitle()));
    }
    return false;
  }
}
