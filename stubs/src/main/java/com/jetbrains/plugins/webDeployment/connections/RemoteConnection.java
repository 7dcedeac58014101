// Stand-in for the web deployment plug-in's RemoteConnection: an open connection to a server; here the server's files are this machine's.
package com.jetbrains.plugins.webDeployment.connections;

import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;

public class RemoteConnection {
  private final Deployable myServer;

  public RemoteConnection(@NotNull Deployable server) {
    myServer = server;
  }

  public @NotNull FileObject resolveFile(@NotNull String path) throws FileSystemException {
    return DeploymentPathUtils.getLocalFile(path);
  }
}
