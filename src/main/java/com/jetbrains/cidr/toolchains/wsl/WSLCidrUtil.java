package com.jetbrains.cidr.toolchains.wsl;

import com.intellij.execution.wsl.WSLDistribution;
import com.intellij.execution.wsl.WSLUtil;
import com.intellij.util.containers.ContainerUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The WSL distributions of this machine, as the toolchains name them.
 */
public final class WSLCidrUtil {
  private WSLCidrUtil() {
  }

  /** The installed distribution with this id; null for an empty id or one not installed. */
  public static @Nullable WSLDistribution getDistributionByMsId(@NotNull String name) {
    if (name.isEmpty()) {
      return null;
    }
    return ContainerUtil.find(WSLUtil.getAvailableDistributions(), d -> name.equals(d.getMsId()));
  }
}
