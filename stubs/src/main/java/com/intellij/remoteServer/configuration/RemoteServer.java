// Stand-in for the host platform's RemoteServer: a named remote server of a type, with its configuration.
package com.intellij.remoteServer.configuration;

import com.intellij.remoteServer.ServerType;
import org.jetbrains.annotations.NotNull;

public final class RemoteServer<C extends ServerConfiguration> {
  private final String myName;
  private final ServerType<C> myType;
  private final C myConfiguration;

  public RemoteServer(@NotNull String name, @NotNull ServerType<C> type, @NotNull C configuration) {
    myName = name;
    myType = type;
    myConfiguration = configuration;
  }

  public @NotNull String getName() {
    return myName;
  }

  public @NotNull ServerType<C> getType() {
    return myType;
  }

  public @NotNull C getConfiguration() {
    return myConfiguration;
  }
}
