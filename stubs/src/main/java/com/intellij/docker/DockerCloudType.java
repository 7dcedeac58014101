// Stand-in for the host Docker plugin's DockerCloudType: the Docker kind of remote server.
package com.intellij.docker;

import com.intellij.remoteServer.ServerType;
import org.jetbrains.annotations.NotNull;

public final class DockerCloudType extends ServerType<DockerCloudConfiguration> {
  private static final DockerCloudType INSTANCE = new DockerCloudType();

  private DockerCloudType() {
    super("docker");
  }

  public static @NotNull DockerCloudType getInstance() {
    return INSTANCE;
  }

  @Override
  public @NotNull DockerCloudConfiguration createDefaultConfiguration() {
    return new DockerCloudConfiguration();
  }
}
