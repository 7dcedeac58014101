// Stand-in for the web deployment plug-in's RemoteConnectionManager: opens connections to deployment servers.
package com.jetbrains.plugins.webDeployment.connections;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.ssh.interaction.ConnectionOwner;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RemoteConnectionManager {
  private static final RemoteConnectionManager INSTANCE = new RemoteConnectionManager();

  public static @Nullable RemoteConnectionManager getInstance() {
    return INSTANCE;
  }

  public @NotNull RemoteConnection openConnection(@NotNull ConnectionOwner owner, @NotNull String purpose, @NotNull Deployable server,
                                                  @NotNull FileTransferConfig.Origin origin, @Nullable ProgressIndicator indicator,
                                                  @Nullable Object listener) throws FileSystemException {
    // Never connects or fails in this stub, unlike the plugin's manager, which reaches the server
    // and throws when it cannot.
    return new RemoteConnection(server);
  }
}
