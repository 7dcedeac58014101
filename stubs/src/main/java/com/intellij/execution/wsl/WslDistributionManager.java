// Stand-in for the host platform's WslDistributionManager: hands out the WSL distributions by their id.
package com.intellij.execution.wsl;

import org.jetbrains.annotations.NotNull;

public class WslDistributionManager {
  private static final WslDistributionManager INSTANCE = new WslDistributionManager();

  public static @NotNull WslDistributionManager getInstance() {
    return INSTANCE;
  }

  public @NotNull WSLDistribution getOrCreateDistributionByMsId(@NotNull String msId) {
    return new WSLDistribution(msId);
  }
}
