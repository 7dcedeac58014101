// Stand-in for the host Docker plugin's WSL connection helpers: the WSL distribution a daemon runs in.
package com.intellij.docker.connection;

import com.intellij.docker.DockerCloudConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DockerWslConnectionConfiguratorKt {
  /** The distribution named by a "wsl:DISTRIBUTION" configurator id; null for any other connection. */
  public static @Nullable String getWSLId(@NotNull DockerCloudConfiguration configuration) {
    String id = configuration.getCustomConfiguratorId();
    if (!DockerConnectionConfigurator.isWsl(id)) return null;
    String distribution = id.substring(DockerConnectionConfigurator.WSL_PREFIX.length());
    return distribution.isEmpty() ? null : distribution;
  }
}
