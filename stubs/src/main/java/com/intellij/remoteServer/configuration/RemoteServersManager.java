// Stand-in for the host platform's RemoteServersManager: the remote servers (Docker daemons, clouds) the user has set up.
package com.intellij.remoteServer.configuration;

import com.intellij.remoteServer.ServerType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RemoteServersManager {
  /**
   * A static instance, unlike the platform, which gets the manager as an application service.
   */
  private static final RemoteServersManager INSTANCE = new RemoteServersManager();

  /**
   * Held only in memory; the platform saves servers in its settings.
   */
  private final List<RemoteServer<?>> myServers = new CopyOnWriteArrayList<>();

  public static @NotNull RemoteServersManager getInstance() {
    return INSTANCE;
  }

  @SuppressWarnings("unchecked")
  public <C extends ServerConfiguration> @NotNull List<RemoteServer<C>> getServers(@NotNull ServerType<C> type) {
    List<RemoteServer<C>> result = new ArrayList<>();
    for (RemoteServer<?> server : myServers) {
      if (server.getType() == type) result.add((RemoteServer<C>)server);
    }
    return result;
  }

  public <C extends ServerConfiguration> @Nullable RemoteServer<C> findByName(@Nullable String name, @NotNull ServerType<C> type) {
    for (RemoteServer<C> server : getServers(type)) {
      if (server.getName().equals(name)) return server;
    }
    return null;
  }

  public <C extends ServerConfiguration> @NotNull RemoteServer<C> createServer(@NotNull ServerType<C> type, @NotNull String name) {
    return new RemoteServer<>(name, type, type.createDefaultConfiguration());
  }

  public void addServer(@NotNull RemoteServer<?> server) {
    myServers.add(server);
  }
}
