package com.jetbrains.cidr.execution;

import com.jetbrains.cidr.execution.simulatorSupport.SimulatorRuntime;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * Hands out the current knowledge of which platform build each SDK build prefers, which tells the
 * simulator runtimes that can be used.
 */
public interface PreferredPlatformBuildForSdkBuildProvider {
  @NotNull
  Preferences get();

  interface Preferences {
    /**
     * The runtimes whose platform is available, in their order.
     */
    @NotNull
    List<SimulatorRuntime> filterRuntimesWithAvailablePlatforms(@NotNull List<SimulatorRuntime> runtimes);
  }
}
