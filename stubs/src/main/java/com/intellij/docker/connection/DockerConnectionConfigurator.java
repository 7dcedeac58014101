// Stand-in for the host Docker plugin's DockerConnectionConfigurator: the kinds of connection to a Docker daemon.
package com.intellij.docker.connection;

import org.jetbrains.annotations.Nullable;

public final class DockerConnectionConfigurator {
  static final String WSL_PREFIX = "wsl:";

  /** Whether the configurator id names a daemon inside a WSL distribution ("wsl:DISTRIBUTION"). */
  public static boolean isWsl(@Nullable String configuratorId) {
    return configuratorId != null && configuratorId.startsWith(WSL_PREFIX);
  }
}
