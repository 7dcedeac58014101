package com.jetbrains.cidr.execution;

import org.jetbrains.annotations.NotNull;

/**
 * A target a run configuration builds and runs, with the build configurations it can be built in.
 */
public interface CidrBuildTarget<BC> {
  @NotNull String getName();
}
