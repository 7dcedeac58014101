// Stand-in for the web deployment plug-in's ServerDeployableWithTempCredentials: a server with credentials that are not stored.
package com.jetbrains.plugins.webDeployment.config;

import com.intellij.credentialStore.Credentials;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServerDeployableWithTempCredentials implements Deployable {
  protected final WebServerConfig myServer;
  protected Credentials myCredentials;

  public ServerDeployableWithTempCredentials(@NotNull WebServerConfig server) {
    myServer = server;
  }

  public @NotNull WebServerConfig getServer() { return myServer; }

  public @Nullable Credentials getCredentials() { return myCredentials; }

  @Override
  public void setCredentials(@Nullable Credentials credentials, boolean memoryOnly, boolean store, boolean notify) {
    myCredentials = credentials;
  }
}
