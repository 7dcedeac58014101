/*
 * Holds the one build configuration a clean task is for and names the task after that
 * configuration.
 */
package com.jetbrains.cidr.execution.build.tasks;

import com.jetbrains.cidr.execution.CidrBuildConfiguration;
import org.jetbrains.annotations.NotNull;

/**
 * The task of cleaning what one build configuration built.
 */
public class CidrCleanTaskImpl implements CidrCleanTask {
  private final @NotNull CidrBuildConfiguration myBuildConfiguration;

  public CidrCleanTaskImpl(@NotNull CidrBuildConfiguration buildConfiguration) {
    myBuildConfiguration = buildConfiguration;
  }

  @Override
  public @NotNull CidrBuildConfiguration getBuildConfiguration() {
    return myBuildConfiguration;
  }

  @Override
  public @NotNull String getPresentableName() {
    // For a configuration named Debug this gives Clean 'Debug'; toString returns the same text.
    return "Clean '" + myBuildConfiguration.getName() + "'";
  }

  @Override
  public String toString() {
    return getPresentableName();
  }
}
