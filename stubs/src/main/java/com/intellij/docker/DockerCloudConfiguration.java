// Stand-in for the host Docker plugin's DockerCloudConfiguration: how one Docker daemon is reached (its API URL and connection kind).
package com.intellij.docker;

import com.intellij.remoteServer.configuration.ServerConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerCloudConfiguration extends ServerConfiguration {
  private String myApiUrl = "unix:///var/run/docker.sock";
  private String myCustomConfiguratorId;

  public @NotNull String getApiUrl() {
    return myApiUrl;
  }

  public void setApiUrl(@NotNull String apiUrl) {
    myApiUrl = apiUrl;
  }

  /** The connection kind when it is not a plain socket or URL ("wsl:DISTRIBUTION" for a daemon in WSL); null otherwise. */
  public @Nullable String getCustomConfiguratorId() {
    return myCustomConfiguratorId;
  }

  public void setCustomConfiguratorId(@Nullable String id) {
    myCustomConfiguratorId = id;
  }

  /** Whether the daemon is reached on this machine: a Unix socket or a Windows named pipe. */
  public boolean hasLocalConnectionConfig() {
    return myCustomConfiguratorId == null && (myApiUrl.startsWith("unix://") || myApiUrl.startsWith("npipe://"));
  }
}
