// Stand-in for the host Docker plugin's agent: the client connection to one Docker daemon (a docker-java client).
package com.intellij.docker.agent;

import com.github.dockerjava.api.DockerClient;
import org.jetbrains.annotations.NotNull;

public final class DockerAgent {
  private final DockerClient myClient;

  public DockerAgent(@NotNull DockerClient client) {
    myClient = client;
  }

  public @NotNull DockerClient getDockerClient() {
    return myClient;
  }
}
