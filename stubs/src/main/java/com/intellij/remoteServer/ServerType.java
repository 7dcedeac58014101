// Stand-in for the host platform's ServerType: a kind of remote server (Docker, a cloud), which makes the servers' configurations.
package com.intellij.remoteServer;

import com.intellij.remoteServer.configuration.ServerConfiguration;
import org.jetbrains.annotations.NotNull;

public abstract class ServerType<C extends ServerConfiguration> {
  private final String myId;

  protected ServerType(@NotNull String id) {
    myId = id;
  }

  public @NotNull String getId() {
    return myId;
  }

  public abstract @NotNull C createDefaultConfiguration();
}
