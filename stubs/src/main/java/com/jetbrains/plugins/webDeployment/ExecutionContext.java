// Stand-in for the web deployment plug-in's ExecutionContext: what one transfer runs with (server, settings, direction, progress).
package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.progress.ProgressIndicator;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;

public class ExecutionContext {
  private final Deployable myServer;
  private final PublishConfig myConfig;
  private final boolean myServerSideModification;
  private final ProgressIndicator myProgressIndicator;
  private final RemoteConnection myConnection;
  private final DeploymentMode myDeploymentMode = new DeploymentMode();
  private IgnoreOverwritingStrategy myIgnoreOverwritingStrategy = AlwaysOverwrite.INSTANCE;

  public ExecutionContext(@NotNull Deployable server, @NotNull PublishConfig config, boolean serverSideModification,
                          @NotNull ProgressIndicator progressIndicator, @NotNull RemoteConnection connection) {
    myServer = server;
    myConfig = config;
    myServerSideModification = serverSideModification;
    myProgressIndicator = progressIndicator;
    myConnection = connection;
  }

  public @NotNull Deployable getServer() { return myServer; }
  public @NotNull PublishConfig getConfig() { return myConfig; }
  /** True for an upload (the server's files change), false for a download. */
  public boolean isServerSideModification() { return myServerSideModification; }
  public @NotNull ProgressIndicator getProgressIndicator() { return myProgressIndicator; }
  public @NotNull DeploymentMode getDeploymentMode() { return myDeploymentMode; }
  public void setIgnoreOverwritingStrategy(@NotNull IgnoreOverwritingStrategy strategy) { myIgnoreOverwritingStrategy = strategy; }

  public @NotNull FileObject findRemoteFile(@NotNull String path, boolean parentExists) throws FileSystemException {
    return myConnection.resolveFile(path);
  }
}
