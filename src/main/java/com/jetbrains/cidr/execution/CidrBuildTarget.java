package com.jetbrains.cidr.execution;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.List;

/**
 * Something a project can build, in one or more build configurations.
 */
public interface CidrBuildTarget<BC extends CidrBuildConfiguration> {
  @NotNull String getName();

  @NotNull String getProjectName();

  @NotNull List<BC> getBuildConfigurations();

  @Nullable Icon getIcon();

  boolean isExecutable();
}
