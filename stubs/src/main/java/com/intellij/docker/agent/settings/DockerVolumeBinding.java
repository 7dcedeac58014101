// Stand-in for the host Docker plugin's DockerVolumeBinding: a host path (or named volume) mounted at a container path.
package com.intellij.docker.agent.settings;

import org.jetbrains.annotations.NotNull;

public interface DockerVolumeBinding {
  @NotNull String getContainerPath();

  @NotNull String getHostPath();

  boolean isReadOnly();
}
