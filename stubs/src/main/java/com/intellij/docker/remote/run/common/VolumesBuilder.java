// Stand-in for the host Docker plugin's VolumesBuilder: collects the volume bindings of a container to start.
package com.intellij.docker.remote.run.common;

import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public final class VolumesBuilder {
  private final List<DockerVolumeBinding> myBindings = new ArrayList<>();

  public static @NotNull VolumesBuilder builder() {
    return new VolumesBuilder();
  }

  public @NotNull VolumesBuilder addBoundVolume(@NotNull String containerPath, @NotNull String hostPath) {
    return addBoundVolume(containerPath, hostPath, false);
  }

  public @NotNull VolumesBuilder addBoundVolume(@NotNull String containerPath, @NotNull String hostPath, boolean readOnly) {
    myBindings.add(new DockerVolumeBindingImpl(containerPath, hostPath, readOnly));
    return this;
  }

  public @NotNull VolumesBuilder addBoundVolumes(@NotNull List<? extends DockerVolumeBinding> bindings) {
    myBindings.addAll(bindings);
    return this;
  }

  public DockerVolumeBinding @NotNull [] build() {
    return myBindings.toArray(new DockerVolumeBinding[0]);
  }
}
