package com.jetbrains.cidr.execution;

import com.jetbrains.cidr.CidrExecutionBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the build targets and configurations of a build system that run configurations name.
 */
public abstract class CidrBuildConfigurationHelper<BC extends CidrBuildConfiguration, TARGET extends CidrBuildTarget<BC>> {
  @NotNull
  public abstract List<TARGET> getTargets();

  /**
   * The target a new run configuration gets: the first of its targets, an executable one before the others; else null.
   */
  @Nullable
  public TARGET getDefaultTarget() {
    List<TARGET> targets = getTargets();
    for (TARGET each : targets) {
      if (each.isExecutable()) return each;
    }
    return targets.isEmpty() ? null : targets.get(0);
  }

  /**
   * The targets a run configuration can run: the executable ones.
   */
  @NotNull
  public List<? extends TARGET> getRunTargets() {
    List<TARGET> result = new ArrayList<>();
    for (TARGET each : getTargets()) {
      if (each.isExecutable()) result.add(each);
    }
    return result;
  }

  public boolean hasTargetsInSeveralProjects() {
    return false;
  }

  @Nullable
  public TARGET findTarget(@Nullable BuildTargetData targetData) {
    return findTarget(targetData, getTargets());
  }

  /**
   * The target of the list with the data's name (and project name, when the data has one).
   */
  @Nullable
  public <T extends TARGET> T findTarget(@Nullable BuildTargetData targetData, @NotNull List<T> targets) {
    if (targetData == null) return null;
    for (T each : targets) {
      if (each.getName().equals(targetData.targetName) &&
          (targetData.projectName == null || targetData.projectName.equals(each.getProjectName()))) {
        return each;
      }
    }
    return null;
  }

  @Nullable
  public TARGET findRunTarget(@Nullable BuildTargetData targetData) {
    for (TARGET each : getRunTargets()) {
      if (targetData != null && each.getName().equals(targetData.targetName) &&
          (targetData.projectName == null || targetData.projectName.equals(each.getProjectName()))) {
        return each;
      }
    }
    return null;
  }

  /**
   * The first target of that name, else null.
   */
  @Nullable
  public TARGET findFirstSuitableTarget(@Nullable String targetName) {
    if (targetName == null) return null;
    for (TARGET each : getTargets()) {
      if (each.getName().equals(targetName)) return each;
    }
    return null;
  }

  @NotNull
  public List<BC> getConfigurations(@Nullable TARGET target) {
    return target == null ? Collections.emptyList() : target.getBuildConfigurations();
  }

  @Nullable
  public BC getDefaultConfiguration(@Nullable TARGET target) {
    List<BC> configurations = getConfigurations(target);
    return configurations.isEmpty() ? null : configurations.get(0);
  }

  /**
   * The target's configuration of that name; its default configuration when no name is given.
   */
  @Nullable
  public BC findConfiguration(@Nullable TARGET target, @Nullable String configurationName) {
    if (configurationName == null) return getDefaultConfiguration(target);
    for (BC each : getConfigurations(target)) {
      if (each.getName().equals(configurationName)) return each;
    }
    return null;
  }

  /**
   * The selection itself when its target is among the given ones, else null.
   */
  @Nullable
  public BuildTargetAndConfigurationData findSimilarValidInTargets(@Nullable TARGET selectedTarget,
                                                                   @Nullable BC selectedConfiguration,
                                                                   @NotNull List<TARGET> targetsWithContext) {
    return selectedTarget != null && targetsWithContext.contains(selectedTarget)
           ? new BuildTargetAndConfigurationData(selectedTarget, selectedConfiguration) : null;
  }

  @NotNull
  public @Nls String getTargetTitle() {
    return CidrExecutionBundle.message("build.configuration.target");
  }

  @NotNull
  public @Nls String getConfigurationTitle() {
    return CidrExecutionBundle.message("build.configuration.configuration");
  }
}
