// Stand-in for the host Docker plugin's DockerVolumeBindingImpl: a volume binding as a value.
package com.intellij.docker.agent.settings;

import org.jetbrains.annotations.NotNull;

import java.util.Objects;

public final class DockerVolumeBindingImpl implements DockerVolumeBinding {
  private final String myContainerPath;
  private final String myHostPath;
  private final boolean myReadOnly;

  public DockerVolumeBindingImpl(@NotNull String containerPath, @NotNull String hostPath, boolean readOnly) {
    myContainerPath = containerPath;
    myHostPath = hostPath;
    myReadOnly = readOnly;
  }

  @Override
  public @NotNull String getContainerPath() {
    return myContainerPath;
  }

  @Override
  public @NotNull String getHostPath() {
    return myHostPath;
  }

  @Override
  public boolean isReadOnly() {
    return myReadOnly;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof DockerVolumeBindingImpl other &&
           myContainerPath.equals(other.myContainerPath) && myHostPath.equals(other.myHostPath) && myReadOnly == other.myReadOnly;
  }

  @Override
  public int hashCode() {
    return Objects.hash(myContainerPath, myHostPath, myReadOnly);
  }

  /** As docker run's -v takes it: HOST:CONTAINER, with :ro when read-only. */
  @Override
  public String toString() {
    return myHostPath + ":" + myContainerPath + (myReadOnly ? ":ro" : "");
  }
}
