// Stand-in for the product's preferences read from the online index of downloadable simulators: that index cannot be fetched here, so nothing is known to exclude and every runtime is kept.
package com.jetbrains.cidr.execution;

import com.jetbrains.cidr.execution.simulatorSupport.SimulatorRuntime;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public final class XcodeSimulatorsOnlineIndexPreferredPlatformBuildForSdkBuild implements PreferredPlatformBuildForSdkBuildProvider.Preferences {
  private static final XcodeSimulatorsOnlineIndexPreferredPlatformBuildForSdkBuild INSTANCE = new XcodeSimulatorsOnlineIndexPreferredPlatformBuildForSdkBuild();

  public static final PreferredPlatformBuildForSdkBuildProvider Provider = () -> INSTANCE;

  @Override
  public @NotNull List<SimulatorRuntime> filterRuntimesWithAvailablePlatforms(@NotNull List<SimulatorRuntime> runtimes) {
    return runtimes;
  }
}
